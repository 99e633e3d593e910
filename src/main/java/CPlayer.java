/*
 * Simulates one rink participant (skater, goalkeeper or referee) in an integer-coordinate
 * ice-hockey game. A per-tick AI changes the player's speed, tact moves him, keeps him inside the
 * rink and advances his sprite animation, and draw paints the frame picked from the FRAME_*
 * tables. tactAI dispatches by type and switches to the scripted ownAIStep for penalties,
 * face-offs and benched players. Static fields are shared by every instance: the side modes
 * aimode0/aimode1, the shot flag togate with its target point, lastPasser, and the sprite images,
 * which loadImages must fill (home kit included) before draw, foul or drawFoulTime run. Possession
 * changes through capturePuck, captured and takeOff, and passes and shots all end in kickPuck.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CPlayer {

    /**
     * Goalkeeper motion codes, read by keeperTact. They share numeric values with the PM_* codes,
     * so a goalkeeper given PM_KICK (2) or PM_FIGHT (3) plays the GM_LOW_DEFENCE or GM_DEFENCE
     * row.
     */
    public static final byte GM_STAY = 0;
    public static final byte GM_KICK = 1;
    public static final byte GM_LOW_DEFENCE = 2;
    public static final byte GM_DEFENCE = 3;
    /**
     * Referee motion codes, handled by refereeTact; RM_MOVE is the state that both one-shot
     * referee animations fall back to.
     */
    public static final byte RM_MOVE = 0;
    public static final byte RM_WASHER = 1;
    public static final byte RM_PENALTY = 2;
    /**
     * Denominator for the scale factor in pushOutOfCircle, which is kept in thousandths so the
     * shrink works in integers.
     */
    private static final int RATIO_BASE = 1000;
    public static final int SIZE = 120;
    public static final int r = 110;                        // Радиус игрока
    public static final int rCap = 160;                     // Радиус зоны захвата шайбы
    /**
     * The three tables are indexed by row = cType * typeStride + motion, where cType is 0 for
     * attackers and defenders, 1 for goalkeepers and 2 for the referee: rows 0-5 are skaters, 6-11
     * goalkeeper, 12-17 referee. FRAME_START is the first frame of the row, FRAME_COUNT the frames
     * per facing direction. Example: a skater in PM_CAPTURED facing PD_LEFT at frameIndex 3 draws
     * frame 16 + 2 * 4 + 3 = 27.
     */
    private static final byte[] FRAME_START = {0, 16, 32, 40, 48, 56, 64, 68, 70, 72, 72, 72, 0, 16, 24, 24, 24, 24};
    private static final byte[] FRAME_COUNT = {4, 4, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 4, 2, 1, 1, 1, 1};
    /**
     * animation() advances only once frameTimer exceeds this value, so a value of 3 holds each
     * frame for four calls.
     */
    private static final byte[] FRAME_TICKS = {3, 3, 2, 2, 4, 3, 8, 4, 4, 8, 8, 4, 2, 4, 8, 1, 1, 1};
    public static final byte PD_UP = 0;                     // Направления, в которых
    public static final byte PD_DOWN = 1;                   // смотрит игрок
    public static final byte PD_LEFT = 2;
    public static final byte PD_RIGHT = 3;
    /**
     * Skater motion codes, rows 0-5 of the frame tables; playerTact decides when each one ends.
     */
    public static final byte PM_EMPTY = 0;
    public static final byte PM_CAPTURED = 1;               // Захватил шайбу
    public static final byte PM_FIGHT = 3;
    public static final byte PM_KICK = 2;
    public static final byte PM_WIN = 4;
    public static final byte PM_FALL = 5;
    public static final byte TYPE_ATTACKER = 0;             // Тип (роль, амплуа)
    public static final byte TYPE_DEFENDER = 1;             // игрока в команде
    public static final byte TYPE_GOALKEEPER = 2;
    public static final byte TYPE_REFEREE = 3;
    public static final int AI_BEGIN = 0;                   // Состояния
    public static final int AI_ATSTART = 1;                 // и режимы
    public static final int AI_DEFENCE = 2;                 // AI игрока
    public static final int AI_ATTACK = 3;                  // и команды
    public static final int AI_ATTACKLINE = 4;
    public static final int AI_FOUL = 5;
    public static final int AI_TO_BORDER = 6;
    public static final int AI_FROM_BORDER = 7;
    public static final int AI_ON_BORDER = 8;
    public static final int AI_GAME_START = 9;

    /**
     * Set by gameOff. In this state ownAIStep only brakes, and returnToGame(false) leaves the
     * player benched.
     */
    public static final int AI_WAIT = 10;
    private static Image[] homeImages = new Image[74];      // Анимационные спрайт-листы игроков
    private static Image[] awayImages = new Image[74];      // трёх типов для каждой из двух команд
    private static Image[] refereeImages = new Image[28];   // и кадры анимации рефери
    public static boolean replayMode = false;               // Признак того, что игра проигрывает ранее записанную реплэй-сцену
    private static Image borderImage = null;                // Изображение открытого борта у скамейки
    private boolean hasGoalTarget;                          // Признак того, что задана точка, к которой движется игрок
    /**
     * Static and shared by all players: the last one to kick the puck through kickPuck. The skater
     * AIs won't pass to the partner who matches it.
     */
    private static CPlayer lastPasser = null;
    /**
     * In mode 4 it is added to player[0]'s line limit and subtracted from player[6]'s, so those
     * two settle at y 3000 while the other defenders stop at 2500 or 3500.
     */
    private static int lineBias = 500;
    private static Image timeTableImage = null;             // Изображение табло времени
    /**
     * goalkeeperAI recentres on x 1500 while the puck is within this horizontal distance of 1500;
     * beyond it the keeper drifts toward the puck's side.
     */
    private static int lastAttackLimit = 500;
    private byte aiState;                                   // Код состояния/поведения AI
    public byte dir;                                        // Направление, в котором смотрит игрок
    private byte motion;                                    // Текущее движение игрока (коды PM_*, GM_* или RM_*)
    public byte type;                                       // Тип (роль, амплуа) игрока в команде
    public byte team;                                       // Принадлежность команде - 0, 1 или -1
    public int x;                                           // Координаты игрока
    public int y;
    /**
     * Static shot flag: -1 when no shot is flagged, otherwise the gate (0 or 1) given to
     * shotToGate. goalkeeperAI slides toward targetX while it is set; kickPuck, passTo, pass and
     * capturePuck reset it.
     */
    public static int togate;
    private byte frame;                                     // Номер текущего кадра спрайта
    public CVector VSp;                                     // Вектор, задающий скорость игрока
    /**
     * Set by takeOff when a tackle knocks the carrier down, and by gameOff. Together with ownAI it
     * removes a player from the defenders' shadow and pass choices; inFoul and needDrawTime read
     * it.
     */
    public boolean foulDone;
    /**
     * When true, tactAI runs the scripted ownAIStep (penalty, face-off or waiting) instead of the
     * role AI. The referee branch ignores it.
     */
    public boolean ownAI;
    /**
     * Slot in the player array of the face-off opponent whose PM_CAPTURED state is cleared when
     * the startMatch countdown ends; -1 until startMatch sets it.
     */
    private byte matchIndex;
    /**
     * Frame inside the current direction block, from 0 to FRAME_COUNT of the row minus one.
     */
    private byte frameIndex;
    /**
     * Calls since the frame last advanced. In AI_GAME_START the same byte is also the face-off
     * countdown set by startMatch and decremented by ownAIStep, while animation() increments this
     * field too.
     */
    private byte frameTimer;
    private byte typeStride;                                // Число движений на один тип игрока в таблицах кадров
    private boolean homeKit;                                // True - форма игрока - домашняя (первый кит)
    private CVector facing;                                 // Вектор направления игрока длиной r, задаёт точку удара по шайбе
    private byte[] replayFrame = new byte[CGame.replayTacts];             // Кадры анимации игрока на реплэй-сцене
    private short[] replayX = new short[CGame.replayTacts];               // Значения координат x игрока для реплэй-сцены
    private short[] replayY = new short[CGame.replayTacts];               // Значения координат y игрока для реплэй-сцены
    private short foulLeft;                                 // Оставшееся время до окончания удаления с поля
    private short foulSeconds;                              // Длительность удаления с поля
    /**
     * moveTo calls since the last re-aim; while moving, moveTo recomputes the direction on every
     * fourth call.
     */
    private byte steerCount;
    /**
     * Hold counter for the last frame of PM_FALL and RM_PENALTY: set to 10 when the animation
     * wraps, decremented once per tact, and the motion is reset when it reaches zero.
     */
    private byte waitTimer;
    private long pauseTime;                                 // Момент, от которого отсчитывается удаление; -1 - отсчёт не начат
    /**
     * timeX and timeTargetX are the current and target screen x of the penalty time table;
     * drawFoulTime moves timeX halfway toward the target on each call.
     */
    private int timeX;
    private int timeTargetX;
    public boolean teamTop;
    public boolean col;                                     // True - игрок ограничен бортами и линиями площадки
    /**
     * Referee side, set by setSide: 0 selects the post at x 111, the exit point at -50 and facing
     * right; any other value selects 2889, 3050 and facing left.
     */
    public byte side;
    /**
     * Zone point stored by setGoalTarget and pursued by followGoalTarget while hasGoalTarget is
     * true.
     */
    private int goalX;
    private int goalY;
    private int pending;
    /**
     * True after moveToward rerouted around a goal in the current call; while it is set, the
     * skater AIs skip their end-line y pushes so the detour isn't undone.
     */
    private boolean sideStep;
    /**
  	 * Режим AI верхней команды: AI_DEFENCE, AI_ATTACK или AI_ATTACKLINE
  	 */
    public static int aimode0;

    /**
  	 * Режим AI нижней команды
  	 */
    public static int aimode1;

    /**
  	 * Точка ворот, в которую направлен бросок
  	 */
    private static int targetX;
    /**
     * Written by shotToGate. passTo declares locals with the same names, so a pass leaves this
     * static point as it was.
     */
    private static int targetY;

    /**
     * Конструктор - принимает принадлежность верхней половине площадки
     * и ставит игрока в центр площадки
     * @param _teamTop
     */
    public CPlayer(boolean _teamTop) {
        // Most fields first get defaults. VSp and facing are created before any speed can be set,
        // because setSpeed writes both vectors. The player then starts at (1500, 3000) with col
        // true.
        x = 0;
        y = 0;
        VSp = null;
        facing = null;
        type = TYPE_ATTACKER;
        dir = PD_UP;
        motion = PM_EMPTY;
        typeStride = 6;
        frame = 0;
        frameIndex = 0;
        frameTimer = 0;
        team = 0;
        homeKit = false;
        teamTop = false;
        col = true;
        aiState = AI_BEGIN;
        steerCount = 0;
        side = 0;
        waitTimer = 0;
        pauseTime = 0L;
        foulLeft = 0;
        foulSeconds = 0;
        timeX = 0;
        timeTargetX = 0;
        ownAI = false;
        sideStep = false;
        hasGoalTarget = false;
        foulDone = false;
        matchIndex = -1;
        teamTop = _teamTop;
        VSp = new CVector();
        facing = new CVector();
        x = 1500;
        y = 3000;
    }

    /**
     * Per-tick AI for an attacker. It handles a free puck first, then a tackle or a pass, then the
     * goal-area push. A chase or a goal-area push ends the step; otherwise the end-line push and
     * the side's aimode decide the rest of the movement.
     */
    private void attackerAI(byte index, CPlayer[] player, CPuck puck) {
        try {
            // Set when this call sent the player after a free puck. It makes the method return
            // before the end-line and mode logic, so those can't add more speed on the same tick.
            boolean currentStatus = false;

            if (puck.user == null) {
                // The player chases a free puck only when index equals CGame.min0 or CGame.min1
                // and the puck lies outside both boxes of half-size 225 by 120 around (1500, 400)
                // and (1500, 5600). In every other case the empty branch does nothing.
                if ((index != CGame.min0) && (index != CGame.min1) || (Math.abs(puck.x - 1500) <= 225) && ((Math.abs(puck.y - 400) <= 120) || (Math.abs(puck.y - 5600) <= 120))) {
                }else {
                    moveToward(puck.x, puck.y, puck);
                    currentStatus = true;
                }
            } else if (((puck.user != this) && (type != TYPE_GOALKEEPER)) && (puck.user.type != TYPE_GOALKEEPER)) {
                // A tackle is tried only by an idle skater within 270 of an opposing,
                // non-goalkeeper carrier whose capturecnt exceeds 12. takeOff then rolls the
                // chance of winning the puck.
                if ((motion == PM_EMPTY) && (team != puck.user.team) && (CVector.dist(x, y, puck.user.x, puck.user.y) <= 270)) {
                    if (puck.capturecnt > 12) {
                        takeOff(player, puck);
                    }
                }
            }

            // The carrier passes to the player at CGame.partnermin when CGame.enemyS is below 330
            // and capturecnt exceeds 5. The lastPasser check keeps the puck from going straight
            // back to whoever kicked it last.
            if ((puck.user == this) && (CGame.enemymin != -1) && (CGame.enemyS < 330) && (puck.capturecnt > 5) && (CGame.partnermin != -1) && (lastPasser != player[CGame.partnermin])) {
                passTo(player[CGame.partnermin], puck);
            }

            // handleGoalAreas always runs here. If it changed the speed, or the free-puck chase
            // above did, the rest of the step is skipped.
            if (handleGoalAreas() || currentStatus) {
                return;
            }
            // A skater at y 5490 or more is pushed up by 10 when he carries the puck or the puck
            // is above 5490; the mirrored push applies at y 510 or less.
            if (!sideStep) {
                if (((puck.user == this) || (puck.y < 5490)) && (y >= 5490)) {
                    addSpeed(0, -10);
                } else if (((puck.user == this) || (puck.y > 510)) && (y <= 510)) {
                    addSpeed(0, 10);
                }
            }

            if (teamTop) {
                // aimode0 is static and shared by the whole top side, so the switch one player
                // makes in case 3 moves every top-side player into case 4. Cases 2, 3 and 4 equal
                // AI_DEFENCE, AI_ATTACK and AI_ATTACKLINE.
                switch (aimode0) {
                    case 2:
                        if ((index != CGame.min0) || (puck.getUserType() == TYPE_GOALKEEPER)) {
                            // The zone point is read from pairs in CGame.zones (x at index*2, y at
                            // index*2+1), with y shifted by CGame.zonesdy. setGoalTarget ignores
                            // it when the player is already within 240 of it.
                            setGoalTarget(CGame.zones[index << 1], CGame.zones[(index << 1) + 1] + CGame.zonesdy);
                            followGoalTarget(puck);
                        } else if (puck.user != null) {
                            // The CGame.min0 player closes in on the carrier but stops steering
                            // inside 270, the same range at which a tackle becomes possible.
                            if (CVector.dist(x, y, puck.user.x, puck.user.y) > 270) {
                                moveToward(puck.user.x, puck.user.y, puck);
                            }
                        } else {
                            moveToward(puck.x, puck.y, puck);
                        }
                        break;
                    case 3:
                        // Top-side attack: the player pushes down by 5 per call until y reaches
                        // 4500, then switches the whole side to mode 4.
                        if (y >= 4500) {
                            aimode0 = 4;
                        } else {
                            addSpeed(0, 5);
                        }
                        break;
                    case 4:
                        // Mode 4: below y 5600, a player past 2500 brakes by 6 while one at 2500
                        // or less keeps pushing down by 5, so the line gathers near y 2500.
                        if (y < 5600) {
                            if (y > 2500) {
                                VSp.setAbs(VSp.abs() - 6);
                            } else {
                                addSpeed(0, 5);
                            }
                        }
                        // A carrier whose capturecnt exceeds 5 shoots at gate 1 as long as he is
                        // above y 5490.
                        if ((puck.user == this) && (y < 5490) && (puck.capturecnt > 5)) {
                            shotToGate(player, puck, 1, 0);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Bottom-side mirror of the cases above using aimode1: directions reversed,
                // thresholds mirrored around y 3000 (4500 to 1500, 2500 to 3500, 5600 to 400, 5490
                // to 510), and shots go to gate 0.
                switch (aimode1) {
                    case 2:
                        if ((index != CGame.min1) || (puck.getUserType() == TYPE_GOALKEEPER)) {
                            setGoalTarget(CGame.zones[index << 1], CGame.zones[(index << 1) + 1] + CGame.zonesdy);
                            followGoalTarget(puck);
                            break;
                        } else if (puck.user != null) {
                            if (CVector.dist(x, y, puck.user.x, puck.user.y) > 270) {
                                moveToward(puck.user.x, puck.user.y, puck);
                            }
                        } else {
                            moveToward(puck.x, puck.y, puck);
                        }
                        break;
                    case 3:
                        if (y <= 1500) {
                            aimode1 = 4;
                        } else {
                            addSpeed(0, -5);
                        }
                        break;
                    case 4:
                        if (y > 400) {
                            if (y < 3500) {
                                VSp.setAbs(VSp.abs() - 6);
                            } else {
                                addSpeed(0, -5);
                            }
                        }
                        if ((puck.user == this) && (y > 510) && (puck.capturecnt > 5)) {
                            shotToGate(player, puck, 0, 0);
                        }
                        break;
                    default:
                        break;
                }

            }

        } catch (Exception exception) {
            // An exception is printed to System.err and the rest of this player's step is dropped;
            // tactAI returns normally.
            System.err.println("AIAttacker: " + exception.toString());
        }
    }

    /**
     * Returns true when some other player within 2r + 100 = 320 would be no farther away after
     * both move one step at their current speeds. Example: at distance 300 with this player at
     * (20, 0) toward a player standing still, the predicted distance is 280, so the result is
     * true. refereeAI uses it to halt or leave the ice.
     */
    public boolean AICollision(CPlayer[] players) {
        for (byte i = 0; i < CGame.plCount; i++) {
            if (this != players[i]) {
                int dist0 = CVector.abs(players[i].x - x, players[i].y - y);
                if (dist0 < 2 * r + 100) {
                    int dx1 = (players[i].x + players[i].VSp.vx) - (x + VSp.vx);
                    int dy1 = (players[i].y + players[i].VSp.vy) - (y + VSp.vy);
                    if (CVector.abs(dx1, dy1) <= dist0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Per-tick AI for a defender. It uses the same chase, tackle, pass and goal-area steps as
     * attackerAI (tackle range 280 here), and adds puck shadowing in mode 2, forward passes in
     * mode 3 and a line limit with shot-or-pass in mode 4.
     */
    private void defenderAI(byte index, CPlayer[] player, CPuck puck) {
        try {
            boolean currentStatus = false;

            if (puck.user == null) {
                // Same chase rule as in attackerAI: a free puck is chased only by the CGame.min0
                // or CGame.min1 player, and only while it is outside both boxes around (1500, 400)
                // and (1500, 5600).
                if ((index != CGame.min0) && (index != CGame.min1) || (index != CGame.min0) && (index != CGame.min1) || (Math.abs(puck.x - 1500) <= 225) && ((Math.abs(puck.y - 400) <= 120) || (Math.abs(puck.y - 5600) <= 120))) {
                }else {
                    moveToward(puck.x, puck.y, puck);
                    currentStatus = true;
                }
            } else if (((puck.user != this) && (type != TYPE_GOALKEEPER)) && (puck.user.type != TYPE_GOALKEEPER)) {
                if ((motion == PM_EMPTY) && (puck.user.team != team) && (CVector.dist(x, y, puck.user.x, puck.user.y) <= 280)) {
                    if (puck.capturecnt > 12) {
                        takeOff(player, puck);
                    }
                }
            }

            if ((puck.user == this) && (CGame.enemymin != -1) && (CGame.enemyS < 330) && (puck.capturecnt > 5) && (CGame.partnermin != -1) && (lastPasser != player[CGame.partnermin])) {
                passTo(player[CGame.partnermin], puck);
            }

            if (handleGoalAreas() || currentStatus) {
                return;
            }
            if (!sideStep) {
                if (((puck.user == this) || (puck.y < 5490)) && (y >= 5490)) {
                    addSpeed(0, -10);
                } else if (((puck.user == this) || (puck.y > 510)) && (y <= 510)) {
                    addSpeed(0, 10);
                }
            }

            if (teamTop) {
                switch (aimode0) {
                    case 2:
                        if ((index != CGame.min0) || (puck.getUserType() == TYPE_GOALKEEPER)) {
                            // Picks the shadowing player from players 0..4: skip anyone in a
                            // penalty under ownAI, the carrier, and anyone whose y is not greater
                            // than the puck's. The one with the smallest horizontal distance to
                            // the puck, under 3000, wins; minIndex stays -1 if nobody qualifies.
                            int minDist = 3000;
                            int minIndex = -1;
                            for (int i = 0; i < 5; i++) {
                                // Only defenders are candidates; attackers never shadow the puck.
                                if ((player[i].foulDone && player[i].ownAI) || (player[i].type != TYPE_DEFENDER) || (player[i] == puck.user) || (player[i].y <= puck.y)) {
                                    continue;
                                }
                                int dist = Math.abs(player[i].x - puck.x);
                                if (dist >= minDist) {
                                    continue;
                                }
                                minIndex = i;
                                minDist = dist;
                            }

                            // The chosen defender only tracks the puck's x, nudging by 5 until he
                            // is within 160. The others return to their zone point.
                            if (index == minIndex) {
                                if (Math.abs(x - puck.x) >= 160) {
                                    if (x < puck.x) {
                                        addSpeed(5, 0);
                                    } else {
                                        addSpeed(-5, 0);
                                    }
                                }
                            } else {
                                setGoalTarget(CGame.zones[index << 1], CGame.zones[(index << 1) + 1] + CGame.zonesdy);
                                followGoalTarget(puck);
                            }
                        } else if (Math.abs(puck.x - 1500) <= 225 && ((Math.abs(puck.y - 400) <= 120) || Math.abs(puck.y - 5600) <= 120)) {
                            hasGoalTarget = false;
                        } else if (puck.user != null) {
                            if (CVector.dist(x, y, puck.user.x, puck.user.y) > 270) {
                                moveToward(puck.user.x, puck.user.y, puck);
                            }
                        } else {
                            moveToward(puck.x, puck.y, puck);
                        }
                        break;
                    case 3:
                        if (y >= 4500) {
                            aimode0 = 4;
                            break;
                        }
                        addSpeed(0, 5);
                        // After capturecnt passes 5 plus a random 0..24, the carrier passes. (rand
                        // & 0xff) > 128 holds for 127 of 256 values and tries player[1] before
                        // player[2]; otherwise player[2] is tried first. A receiver must pass
                        // isPassClear and must not be serving a penalty.
                        if ((puck.user == this) && (puck.capturecnt > 5 + CGame.rand.nextInt(25))) {
                            if ((CGame.rand.nextInt() & 0xff) > 128) {
                                if (isPassClear(player, player[1]) && !(player[1].foulDone && player[1].ownAI)) {
                                    passTo(player[1], puck);
                                } else if (isPassClear(player, player[2]) && !(player[2].foulDone && player[2].ownAI)) {
                                    passTo(player[2], puck);
                                }
                            } else if (isPassClear(player, player[2]) && !(player[2].foulDone && player[2].ownAI)) {
                                passTo(player[2], puck);
                            } else if (isPassClear(player, player[1]) && !(player[1].foulDone && player[1].ownAI)) {
                                passTo(player[1], puck);
                            }
                        }
                        break;
                    case 4:
                        // Mode-4 line limit: 2500, or 3000 for player[0] with lineBias 500. Past
                        // it the defender brakes; before it he pushes down.
                        int limit = 2500;
                        if (this == player[0]) {
                            limit += lineBias;
                        }
                        if (y > limit) {
                            VSp.setAbs(VSp.abs() - 6);
                        } else {
                            addSpeed(0, 5);
                        }
                        // The empty branch covers a player who isn't carrying, is still moving at
                        // 10 or more, or has capturecnt of 5 or less. Otherwise the CGame.gmin0
                        // player shoots (only above y 5490) and anyone else passes to him.
                        if ((puck.user != this) || (VSp.abs() >= 10) || (puck.capturecnt <= 5)) {
                        } else if (CGame.gmin0 == index) {
                            if (y < 5490) {
                                shotToGate(player, puck, 1, 0);
                            }
                        } else {
                            passTo(player[CGame.gmin0], puck);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Bottom-side mirror: candidates are players 6..10 with y below the puck's, passes
                // go to player[7] or player[8], the line limit is 3500 minus lineBias for
                // player[6], and shots go to gate 0 while y exceeds 510.
                switch (aimode1) {
                    case 2:
                        if ((index != CGame.min1) || (puck.getUserType() == TYPE_GOALKEEPER)) {
                            int minDist = 3000;
                            int minIndex = -1;

                            for (int i = 6; i < 11; i++) {
                                if ((player[i].foulDone && player[i].ownAI) || (player[i].type != TYPE_DEFENDER) || (player[i] == puck.user) || (player[i].y >= puck.y)) {
                                    continue;
                                }
                                int dist = Math.abs(player[i].x - puck.x);
                                if (dist >= minDist) {
                                    continue;
                                }
                                minIndex = i;
                                minDist = dist;
                            }

                            if (index == minIndex) {
                                if (Math.abs(x - puck.x) >= 160) {
                                    if (x < puck.x) {
                                        addSpeed(5, 0);
                                    } else {
                                        addSpeed(-5, 0);
                                    }
                                }
                            } else {
                                setGoalTarget(CGame.zones[index << 1], CGame.zones[(index << 1) + 1] + CGame.zonesdy);
                                followGoalTarget(puck);
                            }
                        } else if (Math.abs(puck.x - 1500) <= 225 && ((Math.abs(puck.y - 400) <= 120) || Math.abs(puck.y - 5600) <= 120)) {
                            hasGoalTarget = false;
                        } else if (puck.user != null) {
                            if (CVector.dist(x, y, puck.user.x, puck.user.y) > 270) {
                                moveToward(puck.user.x, puck.user.y, puck);
                            }
                        } else {
                            moveToward(puck.x, puck.y, puck);
                        }

                        break;
                    case 3:
                        if (y <= 1500) {
                            aimode1 = 4;
                            break;
                        }
                        addSpeed(0, -5);

                        if ((puck.user == this) && (puck.capturecnt > 5 + CGame.rand.nextInt(25))) {
                            if ((CGame.rand.nextInt() & 0xff) > 128) {
                                if (isPassClear(player, player[7]) && !(player[7].foulDone && player[7].ownAI)) {
                                    passTo(player[7], puck);
                                } else if (isPassClear(player, player[8]) && !(player[8].foulDone && player[8].ownAI)) {
                                    passTo(player[8], puck);
                                }
                            } else if (isPassClear(player, player[8]) && !(player[8].foulDone && player[8].ownAI)) {
                                passTo(player[8], puck);
                            } else if (isPassClear(player, player[7]) && !(player[7].foulDone && player[7].ownAI)) {
                                passTo(player[7], puck);
                            }
                        }
                        break;
                    case 4:
                        int limit = 3500;
                        if (this == player[6]) {
                            limit -= lineBias;
                        }
                        if (y < limit) {
                            VSp.setAbs(VSp.abs() - 6);
                        } else {
                            addSpeed(0, -5);
                        }
                        if ((puck.user != this) || (VSp.abs() >= 10) || (puck.capturecnt <= 5)) {
                        } else if (CGame.gmin1 == index) {
                            if (y > 510) {
                                shotToGate(player, puck, 0, 0);
                            }
                        } else {
                            passTo(player[CGame.gmin1], puck);
                        }
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception exception) {
            System.err.println("AIDefender: " + exception.toString());
        }
    }

    /**
     * Any non-idle motion, such as a kick or save animation, suspends the keeper AI until
     * keeperTact returns him to GM_STAY (0, the same value as PM_EMPTY).
     */
    private void goalkeeperAI(CPlayer[] player, CPuck puck) {
        if (motion != PM_EMPTY) {
            return;
        }

        // Unlike a skater's random takeOff, a keeper within 270 of an opposing carrier whose
        // capturecnt is above 12 takes the puck outright through capturePuck. CGame.foStart
        // records the time.
        if ((puck.user != null) && (team != puck.user.team)) {
            if ((motion == PM_EMPTY) && (CVector.dist(x, y, puck.user.x, puck.user.y) <= 270) && (puck.capturecnt > 12)) {
                CGame.foStart = System.currentTimeMillis();
                capturePuck(puck.user, puck);
            }
        }
        // vmax is added to the speed on each call, so the keeper builds up lateral speed in steps
        // of 14 instead of jumping to it.
        byte vmax = 14;
        // While togate flags a shot, the keeper slides toward the shot's targetX and stops within
        // 55 of it.
        if (togate != -1) {
            if (Math.abs(targetX - x) < 55) {
                setSpeed(0, 0);
            } else if (targetX > x) {
                addSpeed(vmax, 0);
            } else {
                addSpeed(-vmax, 0);
            }
        } else if (Math.abs(puck.x - 1500) < lastAttackLimit) {
            if (Math.abs(x - 1500) < 55) {
                setSpeed(0, 0);
            } else if (x < 1500) {
                addSpeed(vmax, 0);
            } else {
                addSpeed(-vmax, 0);
            }
        } else {
            if (puck.x < 1500) {
                addSpeed(-vmax, 0);
            } else {
                addSpeed(vmax, 0);
            }
        }

        // The keeper clears to CGame.partnermin once capturecnt exceeds 5 and CGame.enemyS is over
        // 330, provided the receiver's y is above 400 for the top side or below 5600 for the
        // bottom.
        if (teamTop) {
            if ((puck.user == this) && (puck.capturecnt > 5) && (CGame.enemyS > 330) && (CGame.partnermin != -1) && (player[CGame.partnermin].y > 400)) {
                passTo(player[CGame.partnermin], puck);
            }

        } else if ((puck.user == this) && (puck.capturecnt > 5) && (CGame.enemyS > 330) && (CGame.partnermin != -1) && (player[CGame.partnermin].y < 5600)) {
            passTo(player[CGame.partnermin], puck);
        }
    }

    /**
     * Scripted steps for players under ownAI. Penalty path: AI_FOUL skates to the door,
     * AI_TO_BORDER leaves to x -300 with col off, AI_ON_BORDER waits out the time parked off the
     * ice, and AI_FROM_BORDER returns to x 110 and hands control back. AI_GAME_START runs the
     * face-off delay and AI_WAIT only brakes.
     */
    private void ownAIStep(byte index, CPlayer[] player, CPuck puck) {
        switch (aiState) {
            case AI_FOUL:
                // The door row depends on homeKit: y 2780 for the home kit, 3220 for away, reached
                // at speed 50.
                if (moveTo(50, 110, 3000 + (220 * (homeKit ? -1 : 1)))) {
                    aiState = AI_TO_BORDER;
                    col = false;
                }
                break;
            case AI_TO_BORDER:
                // With foulSeconds at zero the player turns straight back. Otherwise he is parked
                // at x = -600 - index * 320, e.g. index 3 at -1560, so players off the ice don't
                // overlap.
                if (moveTo(50, -300, y)) {
                    if (foulSeconds > 0) {
                        aiState = AI_ON_BORDER;
                        x = -600 - (index * (2 * r + 100));
                    } else {
                        aiState = AI_FROM_BORDER;
                    }
                }
                break;
            case AI_FROM_BORDER:
                // Reaching x 110 ends the penalty: col goes back on and ownAI and foulDone are
                // cleared. aiState returns to AI_FOUL, which has no effect while ownAI is false.
                if (moveTo(50, 110, y)) {
                    aiState = AI_FOUL;
                    col = true;
                    ownAI = false;
                    foulDone = false;
                }
                break;
            case AI_ON_BORDER:
                // pauseTime -1 means the countdown hasn't started; foul() sets it that way and
                // pause() starts it. foulLeft is foulSeconds minus whole elapsed seconds, e.g. 120
                // with 45 000 ms elapsed gives 75.
                if (pauseTime != -1L) {
                    foulLeft = (short) (foulSeconds - ((System.currentTimeMillis() - pauseTime) / 1000L));
                    if (foulLeft <= 0) {
                        aiState = AI_FROM_BORDER;
                        // Slides the time table back off-screen (0 or CCanvas.W) while the
                        // player returns.
                        timeTargetX = (teamTop ? 0 : CCanvas.W);
                        // The player reappears at x -300 on his side's door row (2780 top, 3220
                        // bottom) before skating back in AI_FROM_BORDER.
                        x = -300;
                        y = 3000 + (220 * (teamTop ? -1 : 1));
                    }
                }
                break;
            case AI_GAME_START:
                // When the countdown startMatch loaded (3..7) runs out, the opponent at matchIndex
                // loses PM_CAPTURED, this player tries takeOff, and the normal role AI takes over.
                frameTimer--;
                if (frameTimer <= 0) {
                    if (player[matchIndex].motion == PM_CAPTURED) {
                        player[matchIndex].setMove(PM_EMPTY);
                    }
                    takeOff(player, puck);
                    ownAI = false;
                }
                break;
            case AI_WAIT:
                // A benched player only decelerates, by 8 per call.
                VSp.setAbs(VSp.abs() - 8);
                break;
        }
    }

    /**
     * Referee cycle: AI_BEGIN walks to his post at x 111 or 2889, AI_ATSTART follows the puck's y,
     * AI_TO_BORDER steps off to x -50 or 3050 when a player closes in, AI_ON_BORDER waits there
     * until nobody is within 520, and AI_FROM_BORDER returns to the post.
     */
    private void refereeAI(CPlayer[] player, CPuck puck) {
        switch (aiState) {
            case AI_BEGIN:
                // The preset vx is the speed AICollision uses to predict this referee's next
                // position.
                VSp.vx = (side == 0 ? -30 : 30);
                // If a player is closing in, the referee halts and faces the ice instead of
                // walking into him.
                if (AICollision(player)) {
                    setSpeed(0, 0);
                    dir = (side == 0 ? PD_RIGHT : PD_LEFT);
                } else {
                    if (side == 0) {
                        if (moveTo(30, 111, y)) {
                            dir = PD_RIGHT;
                            aiState = AI_ATSTART;
                        }
                    } else {
                        VSp.vx = 30;
                        if (moveTo(30, 2889, y)) {
                            dir = PD_LEFT;
                            aiState = AI_ATSTART;
                        }
                    }
                }
                break;
            case AI_ATSTART:
                if (AICollision(player)) {
                    aiState = AI_TO_BORDER;
                } else if(y != puck.y) {
                    // The target y is the puck's y clamped to 2133..3867, so the referee stays in
                    // the middle band; e.g. a puck at y 1000 gives 2133.
                    int limit=2133;
                    int yDest = puck.y;
                    if (yDest < limit) {
                        yDest = limit;
                    } else if (yDest > (6000 - limit)) {
                        yDest = 6000 - limit;
                    }

                    if (moveTo(30, x, yDest)) {
                        dir = (side == 0 ? PD_RIGHT : PD_LEFT);
                    }
                }
                break;
            case AI_TO_BORDER:
                if (moveTo(60, side == 0 ? -50 : 3050, y)) {
                    aiState = AI_ON_BORDER;
                    dir = (side == 0 ? PD_RIGHT : PD_LEFT);
                }
                break;
            case AI_FROM_BORDER:
                if (moveTo(60, side == 0 ? 111 : 2889, y)) {
                    aiState = AI_BEGIN;
                    dir = (side == 0 ? PD_RIGHT : PD_LEFT);
                }
                break;
            case AI_ON_BORDER:
                if (getMinDist(player) > 520) {
                    aiState = AI_FROM_BORDER;
                }
                break;
        }

    }

    /**
     * Moves at a fixed speed toward (destX, destY) and returns true on arrival, snapping to the
     * destination and stopping once it is closer than one step. From rest it aims at once; while
     * moving it re-aims every fourth call, so a course change lags by up to three calls. addSpeed
     * adds the offset to the current velocity, then setAbs(speed) sets the magnitude.
     */
    private boolean moveTo(int speed, int destX, int destY) {
        int dx = destX - x;
        int dy = destY - y;
        if (CVector.abs(dx, dy) < speed) {
            x = destX;
            y = destY;
            setSpeed(0, 0);
            return true;
        }

        if ((VSp.vx == 0) && (VSp.vy == 0)) {
            steerCount = 0;
            addSpeed(dx, dy);
            VSp.setAbs(speed);
        } else {
            steerCount++;
            if (steerCount >= 4) {
                steerCount = 0;
                addSpeed(dx, dy);
                VSp.setAbs(speed);
            }
        }
        return false;
    }

    /**
     * Goes through setSpeed, so the speed cap and the facing update apply to the sum.
     */
    public void addSpeed(int addVX, int addVY) {
        setSpeed(VSp.vx + addVX, VSp.vy + addVY);
    }

    /**
     * @return true - если в данный момент анимация закончилась
     */
    public boolean animation() {
        // Advances the counters for the current type and motion row and returns true on the call
        // that wraps frameIndex back to 0. Example: the skater PM_EMPTY row has 3 ticks and 4
        // frames, so each frame shows for 4 calls and the cycle ends on the 16th call.
        boolean result = false;
        // Attackers and defenders share the skater rows (cType 0); the goalkeeper maps to 1 and
        // the referee to 2.
        int cType = type > 0 ? type - 1 : type;
        int offset = cType * typeStride + motion;

        frameTimer++;
        if (frameTimer > FRAME_TICKS[offset]) {
            frameTimer = 0;
            frameIndex++;
            if (frameIndex >= FRAME_COUNT[offset]) {
                frameIndex = 0;
                result = true;
            }
        }
        return result;
    }

    /**
     * Возвращает расстояние от player2 до прямой от текущего игрока к player1,
     * если проекция player2 попадает на этот отрезок. Иначе 100000
     */
    public int between(CPlayer player1, CPlayer player2) {
        // 100000 means "not between".
        int result = 100000;

        // chk1 > 0 means player2 lies ahead of this player in the direction of player1; chk2 > 0
        // means it lies before player1. Only then is |vMul| / |d1| returned. Example: this at
        // (0,0), player1 at (1000,0) and player2 at (500,200) give 500000 for both checks and a
        // result of 200.
        int dx3 = player2.x - x;
        int dy3 = player2.y - y;
        int dx1 = player1.x - x;
        int dy1 = player1.y - y;
        int dx2 = player2.x - player1.x;
        int dy2 = player2.y - player1.y;
        int dx4 = x - player1.x;
        int dy4 = y - player1.y;
        int chk1 = CVector.sMul(dx3, dy3, dx1, dy1);
        int chk2 = CVector.sMul(dx2, dy2, dx4, dy4);
        if ((chk1 > 0) && (chk2 > 0)) {
            result = Math.abs(CVector.vMul(dx3, dy3, dx1, dy1) / CVector.sqrt(dx1 * dx1 + dy1 * dy1));
        }
        return result;
    }

    /**
     * Gives the puck to this player. The previous holder loses PM_CAPTURED; this one plays
     * PM_FIGHT if he is a goalkeeper (the GM_DEFENCE row) or PM_KICK otherwise; capturecnt
     * restarts at 0 and the shot flag is cleared. With player null, only ownership and the
     * counters change.
     */
    public void capturePuck(CPlayer player, CPuck puck) {
        if (player != null) {
            setMove((type == TYPE_GOALKEEPER ? PM_FIGHT : PM_KICK));
            if (player.motion == PM_CAPTURED) {
                player.setMove(PM_EMPTY);
            }

        }
        puck.user = this;
        puck.capturecnt = 0;
        togate = -1;
    }

    /**
     * True when the puck is within rCap (distance squared at most 25 600). An exact overlap
     * returns true without touching motion; skaters switch to PM_CAPTURED, goalkeepers must win
     * tryCatchPuck, and a referee gets false.
     */
    public boolean captured(CPuck puck) {
        int dx = puck.x - x;
        int dy = puck.y - y;
        if (dx * dx + dy * dy <= rCap * rCap) {
            if ((dx == 0) && (dy == 0)) {
                return true;
            }
            switch (type) {
                case TYPE_GOALKEEPER:
                    return tryCatchPuck(puck);
                case TYPE_ATTACKER:
                case TYPE_DEFENDER:
                    setMove(PM_CAPTURED);
                    return true;
            }
        }

        return false;
    }

    /**
     * Resolves an overlap between two players whose centres are closer than 2r = 220 and returns
     * true. Both are moved back toward where they were one step ago, and both leave with their
     * averaged velocity.
     */
    public boolean collision(CPlayer player) {
        int dx = x - player.x;
        int dy = y - player.y;
        if (CVector.sqrt(dx * dx + dy * dy) < 2 * r) {
            // The search starts one step back: current position minus velocity.
            int pmidx1 = x - VSp.vx;
            int pmidy1 = y - VSp.vy;
            int pmidx2 = player.x - player.VSp.vx;
            int pmidy2 = player.y - player.VSp.vy;

            // Each pass moves both points halfway toward the current positions while the midpoints
            // stay more than 2r apart. After four such passes each player ends 15/16 of the way
            // from his previous to his current position. Once a midpoint overlaps, both snap to
            // their current positions and stay there for the remaining passes.
            for (byte i = 0; i < 4; i++) {
                int pmidx1New = (x + pmidx1) >> 1;
                int pmidy1New = (y + pmidy1) >> 1;

                int pmidx2New = (player.x + pmidx2) >> 1;
                int pmidy2New = (player.y + pmidy2) >> 1;

                dx = pmidx1New - pmidx2New;
                dy = pmidy1New - pmidy2New;
                if (CVector.sqrt(dx * dx + dy * dy) > 2 * r) {
                    pmidx1 = pmidx1New;
                    pmidy1 = pmidy1New;

                    pmidx2 = pmidx2New;
                    pmidy2 = pmidy2New;
                } else {
                    pmidx1 = x;
                    pmidy1 = y;

                    pmidx2 = player.x;
                    pmidy2 = player.y;
                }

            }

            // Example: velocities (40, 0) and (-20, 0) both become (10, 0). For an odd negative
            // sum the shift rounds toward negative infinity.
            int ax = (VSp.vx + player.VSp.vx) >> 1;
            int ay = (VSp.vy + player.VSp.vy) >> 1;

            x = pmidx1;
            y = pmidy1;

            player.x = pmidx2;
            player.y = pmidy2;

            player.setSpeed(ax, ay);
            setSpeed(ax, ay);

            return true;
        }

        return false;
    }

    /**
     * Runs after each move when col is set. It clamps the player to r inside 0..CGame.fw by
     * 0..CGame.fh and zeroes the blocked speed component, then rounds the four corners with radius
     * 800, then pushes him off the nearest segment in CGame.line.
     */
    private void keepInside() {
        int border = r;
        int field_corner_r_small = 800;    //Указывает радиус угла = 800
        int vx1 = VSp.vx;
        int vy1 = VSp.vy;

        if (x < border) {
            x = border;//не пускает дальше левой стены
            setSpeed(0, vy1);
        }

        if (x > CGame.fw - border) {
            setSpeed(0, vy1);//не пускает дальше правой стены
            x = CGame.fw - border;
        }

        if (y < border) {
            setSpeed(vx1, 0);//не пускает дальше верхней стены
            y = border;
        }

        if (y > CGame.fh - border) {
            setSpeed(vx1, 0);//не пускает дальше нижней стены
            y = CGame.fh - border;
        }
//обрабатывает ситуацию для 4 углов: проверяет по окружности координаты на кадом из углов и рассчитывает возможные перемещения
        if ((x < field_corner_r_small) && (y < field_corner_r_small)) {
            pushOutOfCircle(field_corner_r_small, field_corner_r_small, field_corner_r_small);
        }

        if ((x < field_corner_r_small) && (y > CGame.fh - field_corner_r_small)) {
            pushOutOfCircle(field_corner_r_small, CGame.fh - field_corner_r_small, field_corner_r_small);
        }

        if ((x > CGame.fw - field_corner_r_small) && (y > CGame.fh - field_corner_r_small)) {
            pushOutOfCircle(CGame.fw - field_corner_r_small, CGame.fh - field_corner_r_small, field_corner_r_small);
        }

        if ((x > CGame.fw - field_corner_r_small) && (y < field_corner_r_small)) {
            pushOutOfCircle(CGame.fw - field_corner_r_small, field_corner_r_small, field_corner_r_small);
        }

        // Segments come as four ints (x1, y1, x2, y2). One with y1 == y2 is horizontal; any other
        // is treated as vertical at x1, and the range tests rely on x1 <= x2 and y1 <= y2.
        // bestDist starts at r, so only segments closer than r qualify, and the nearest one wins.
        byte lineIdx = -1;
        int bestDist = border;

        for (byte i = 0; i < CGame.lineCount; i++) {
            int lineX1 = CGame.line[i << 2];
            int lineY1 = CGame.line[(i << 2) + 1];

            int lineX2 = CGame.line[(i << 2) + 2];
            int lineY2 = CGame.line[(i << 2) + 3];

            if (lineY1 == lineY2) { //If Горизонтальная линия
                if ((x > lineX1 - border) && (x < lineX2 + border) && (Math.abs(y - lineY1) < border)) { //рассчитывает возможное перемещение
                    int dist = 0;

                    if (x < lineX1) //расчитывает расстояние(3 случая)
                    {
                        dist = CVector.dist(x, y, lineX1, lineY1);
                    } else if (x > lineX2) {
                        dist = CVector.dist(x, y, lineX2, lineY1);
                    } else {
                        dist = Math.abs(y - lineY1);
                    }

                    if ((dist < border) && (bestDist > dist)) {
                        lineIdx = i;//сохранение i
                        bestDist = dist;
                    }

                }

            } // if "Horz"
            else if ((y > lineY1 - border) && (y < lineY2 + border) && (Math.abs(x - lineX1) < border)) {
                int dist = 0;

                if (y < lineY1) {
                    dist = CVector.dist(x, y, lineX1, lineY1);
                } else if (y > lineY2) {
                    dist = CVector.dist(x, y, lineX1, lineY2);
                } else {
                    dist = Math.abs(x - lineX1);
                }

                if ((dist < border) && (bestDist > dist)) {
                    lineIdx = i;
                    bestDist = dist;
                }
            }

        }

        if (lineIdx != -1) //если игрок касается ближайшей линии
        {
            int lx1 = CGame.line[lineIdx << 2];
            int ly1 = CGame.line[(lineIdx << 2) + 1];
            int lx2 = CGame.line[(lineIdx << 2) + 2];
            int ly2 = CGame.line[(lineIdx << 2) + 3];

            if (ly1 == ly2) {
                // Pushes the player out to exactly r on the side he is on and cancels the speed
                // across the line. Example: line at y 3000, player at 2950 gives dist 50, a push
                // of 60 and y 2890.
                int extra2 = border - bestDist;
                y += (y > ly1 ? extra2 : -extra2);
                setSpeed(VSp.vx, 0);
            } else {
                int extra2 = border - bestDist;
                x += (x > lx1 ? extra2 : -extra2);
                setSpeed(0, VSp.vy);
            }
        }
    }

    /**
     * A referee gets col false, so tact skips keepInside for him.
     */
    public void config(boolean _homeKit, byte _team, byte _type) {
        homeKit = _homeKit;
        team = _team;
        type = _type;
        if (type == TYPE_REFEREE) {
            col = false;
        }
    }

    /**
     * Pulls the player toward the corner centre until he is within circleR - r = 690 of it. If he
     * is already inside, the loop never runs and x, y are restored unchanged. Example: corner
     * (800, 800), player at (150, 150): the offset reaches 200 after about 40 passes, scale 750
     * gives (-487, -487) relative to the centre, and the player ends at (313, 313).
     */
    private void pushOutOfCircle(int circleX, int circleY, int circleR) {
        int border = circleR - r;

        int xBase = x - circleX;
        int yBase = y - circleY;

        int offset = 0;
        x = xBase;
        y = yBase;
        // Сжимаем вектор от центра скругления, пока игрок не окажется внутри него
        while ((x * x) + (y * y) >= border * border) {
            // RATIO_BASE 1000 keeps integer precision; for example offset 80 gives 720/800, so both
            // offsets are multiplied by 0.9.
            int scale = ((circleR - offset) * RATIO_BASE) / circleR;
            x = (xBase * scale) / RATIO_BASE;
            y = (yBase * scale) / RATIO_BASE;
            offset += 5;
        }

        x += circleX;
        y += circleY;
    }

    /**
     * When the absolute value of facing.cos is above 707, the player faces left or right by the
     * sign of facing.vx; otherwise up or down by the sign of facing.vy.
     */
    private void updateDir() {
        int coeff = facing.cos;
        if (coeff < 0) {
            coeff = -coeff;
        }
        if (coeff > 707) {
            dir = (facing.vx > 0 ? PD_RIGHT : PD_LEFT);
        } else {
            dir = (facing.vy > 0 ? PD_DOWN : PD_UP);
        }
    }

    /**
     * Converts the world position with CGame.convert and skips players more than 32 px outside
     * 0..CCanvas.W by 0..CCanvas.H. Outside replay mode the frame is recomputed from the tables;
     * in replay mode the frame restored by setReplayValues is kept. A penalised player on his way
     * to the door also draws the open-border image at offset_x on the door row.
     */
    public void draw(int offset_x, int offset_y, Graphics g, byte layer) {
        int maxBound = 32;

        int scaled_x = offset_x + CGame.convert(x);
        int scaled_y = offset_y + CGame.convert(y);

        if ((scaled_x < -maxBound) || (scaled_x > CCanvas.W + maxBound) || (scaled_y < -maxBound) || (scaled_y > CCanvas.H + maxBound)) {
            return;
        }

        if (!replayMode) {
            int cType = type > 0 ? type - 1 : type;
            // Example: a goalkeeper in GM_KICK uses row 7 (start 68, one frame per direction), so
            // facing PD_RIGHT draws slot 71 of the kit array.
            frame = (byte) (FRAME_START[cType * typeStride + motion] + (dir * FRAME_COUNT[cType * typeStride + motion]) + frameIndex);
        }

        Image img = null;

        switch (type) {
            case TYPE_REFEREE:
                img = refereeImages[frame];
                break;
            case TYPE_GOALKEEPER:
            case TYPE_ATTACKER:
            case TYPE_DEFENDER:
                img = (homeKit ? homeImages[frame] : awayImages[frame]);
                break;
        }

        if (ownAI) {
            switch (aiState) {
                case AI_FOUL:
                case AI_TO_BORDER:
                    if (type != TYPE_REFEREE) {
                        int tx = offset_x;
                        int ty = offset_y + CGame.convert(3000 + (220 * (homeKit ? -1 : 1)));
                        g.drawImage(borderImage, tx, ty, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    break;
            }

        }
        g.drawImage(img, scaled_x, scaled_y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Рисует табло оставшегося времени удаления игрока
     */
    public void drawFoulTime(CCanvas _canvas, int _row) {
        // timeTableImage is set only by loadImages with the home kit, so that call must come
        // first.
        int w = timeTableImage.getWidth();
        int h = timeTableImage.getHeight();

        // Eases the table in by halving the gap each call, e.g. 0, 30, 45, 52 toward a target of
        // 60.
        timeX = (timeX + timeTargetX) >> 1;

        // Formats foulLeft as m:ss with a single minute character; e.g. 125 gives "2:05".
        _canvas.chars[0] = (char) ('0' + foulLeft / 60);
        _canvas.chars[1] = ':';

        short seconds = (short) (foulLeft % 60);

        _canvas.chars[2] = (char) ('0' + seconds / 10);
        _canvas.chars[3] = (char) ('0' + seconds % 10);

        int ty = _row * h;
        // The text centre sits half the image width inside the anchored edge: left of timeX for
        // the top side (image anchored RIGHT) and right of it for the bottom side.
        int ax = (teamTop ? -(w >> 1) : w >> 1);

        _canvas.scrGrap.drawImage(timeTableImage, timeX, ty, Graphics.TOP | (teamTop ? Graphics.RIGHT : Graphics.LEFT));//табло
        _canvas.drawChars(_canvas.chars, 0, 4, timeX + ax, ty + 5, Graphics.TOP | Graphics.HCENTER);//время по центру табло
    }

    /**
     * Starts a penalty of _second seconds. A carrier drops the puck, the time table slides in from
     * the side's screen edge, and control passes to ownAIStep in AI_FOUL. pauseTime -1 keeps the
     * countdown stopped until pause() starts it.
     */
    public void foul(int _second, CPuck puck) {
        if (puck.user == this) {
            puck.user = null;
            setMove(PM_EMPTY);
        }
        int w = timeTableImage.getWidth();
        timeX = (teamTop ? 0 : CCanvas.W);
        timeTargetX = (teamTop ? w : CCanvas.W - w);
        aiState = AI_FOUL;
        pauseTime = -1L;
        foulSeconds = (short) _second;
        foulLeft = foulSeconds;
        ownAI = true;//если фол - включить ии
    }

    /**
     * Benches the player in AI_WAIT under ownAI. With an index, col goes off and he moves to the
     * same off-ice slot as a penalty, x = -600 - index * 320; with -1 he stays where he is.
     */
    public void gameOff(int index) {
        foulDone = true;
        ownAI = true;
        aiState = AI_WAIT;
        if (index != -1) {
            col = false;
            x = -600 - (index * (2 * r + 100));
        }
    }

    public int getMinDist(CPlayer[] player) {
        // The rink length, used as "nobody near".
        int minDist = CGame.fh;

        // Scans the first CGame.plCount entries; with no other player the start value CGame.fh is
        // returned.
        for (byte i = 0; i < CGame.plCount; i++) {
            if (this == player[i]) {
                continue;
            }

            int dist = CVector.abs(player[i].x - x, player[i].y - y);
            if (dist < minDist) {
                minDist = dist;
            }
        }

        return minDist;
    }

    /**
     * Index of the closest player of the same team within 9000, or -1.
     */
    private byte nearestTeammate(CPlayer[] player) {
        byte foundIdx = -1;

        int minDist = 9000;
        for (byte i = 0; i < CGame.plCount; i++) {
            if ((team != player[i].team) || (this == player[i])) {
                continue;
            }

            int dist = CVector.dist(x, y, player[i].x, player[i].y);
            if (minDist > dist) {
                foundIdx = i;
                minDist = dist;
            }
        }

        return foundIdx;
    }

    /**
     * Like nearestTeammate, but a player counts only when the direction to him has a positive
     * cosine with the current velocity (ahead of the skating direction) and he is within 3000.
     */
    private byte nearestForwardTeammate(CPlayer[] player) {
        int minDist = 3000;
        byte foundIdx = -1;

        for (byte i = 0; i < CGame.plCount; i++) {
            if ((team != player[i].team) || (this == player[i])) {
                continue;
            }

            int dx = player[i].x - x;
            int dy = player[i].y - y;

            if (VSp.cosAngle(dx, dy) <= 0) {
                continue;
            }
            int dist = CVector.dist(x, y, player[i].x, player[i].y);
            if (minDist > dist) {
                minDist = dist;
                foundIdx = i;
            }
        }

        return foundIdx;
    }

    /**
     * With replayProgress, the buffers act as a sliding window: every entry moves one slot toward
     * 0 and the current state goes into the last slot. Otherwise the state is written at slot val.
     * Coordinates are stored as shorts.
     */
    public void recordReplayValues(short val, boolean replayProgress) {
        if (replayProgress) {
            for (int i = 0; i < CGame.replayTacts - 1; i++) {
                replayX[i] = replayX[(i + 1)];
                replayY[i] = replayY[(i + 1)];
                replayFrame[i] = replayFrame[(i + 1)];
            }

            replayX[(CGame.replayTacts - 1)] = (short) x;
            replayY[(CGame.replayTacts - 1)] = (short) y;
            replayFrame[(CGame.replayTacts - 1)] = frame;
        } else {
            replayX[val] = (short) x;
            replayY[val] = (short) y;
            replayFrame[val] = frame;
        }
    }

    /**
     * Places the player straight into the off-ice slot used for penalties: AI_ON_BORDER under
     * ownAI, col off, x = -600 - index * 320, on the side's door row (2780 top, 3220 bottom).
     */
    public void getTribunePlace(byte index) {
        ownAI = true;
        aiState = AI_ON_BORDER;
        col = false;
        x = -600 - (index * (2 * r + 100));
        y = 3000 + (220 * (teamTop ? -1 : 1));
    }

    private boolean tryCatchPuck(CPuck puck) {
        // Only an idle keeper (motion 0) may try. A catch decided by puck.isCaught with team stat
        // slot 1 plays PM_FIGHT (3, the GM_DEFENCE row) and returns true; a miss plays PM_KICK (2,
        // the GM_LOW_DEFENCE row).
        if (motion != PM_EMPTY) {
            return false;
        }

        if (puck.isCaught(CGame.teamStat[(CGame.teamStatCount * team) + 1])) {
            setMove(PM_FIGHT);
            return true;
        }
        setMove(PM_KICK);

        return false;
    }

    public boolean inFoul() {
        // True for a player with foulDone who hasn't been benched through gameOff.
        return (foulDone && (aiState != AI_WAIT));
    }

    /**
     * <p>Loads sprites of the three player types for the home or away kit.
     * Attackers start at 0, defenders at 30, goalkeepers at 60.</p>
     * <p>For the home kit also loads the referee, border and time table images.</p>
     *
     * @param _homeKit
     * @param _team
     * @param canvas
     */
    public void loadImages(boolean _homeKit, int _team, CCanvas canvas) {
        // The home set loads once: a non-null first entry skips the whole branch, while the away
        // branch reloads on each call. Sheets are recoloured by imageColorsChange with kit 0 or 1.
        // Thirty frames from each of the first two sheets go to slots 0..29 and 30..59, and 14
        // from the third go to 60..73. cleanMem runs afterwards even when an exception was logged.
        try {
            if (_homeKit) {
                if (homeImages[0] != null) {
                    return;
                }

                Image[] temp0 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 0, "/img/player0.png"), 6, 5);
                for (int i = 0; i < 30; i++) {
                    homeImages[i] = temp0[i];
                }

                Image[] temp1 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 0, "/img/player1.png"), 6, 5);
                for (int i = 0; i < 30; i++) {
                    homeImages[(30 + i)] = temp1[i];
                }

                Image[] temp2 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 0, "/img/player2.png"), 5, 3);
                for (int i = 0; i < 14; i++) {
                    homeImages[(60 + i)] = temp2[i];
                }


                Image[] ref = CCanvas.loadSprites(Image.createImage("/img/referee.png"), 6, 5);
                for (int i = 0; i < 28; i++) {
                    refereeImages[i] = ref[i];
                }

                borderImage = Image.createImage("/img/open_border.png");

                timeTableImage = Image.createImage("/img/time_table1.png");
            } else {
                Image[] temp0 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 1, "/img/player0.png"), 6, 5);
                for (int i = 0; i < 30; i++) {
                    awayImages[i] = temp0[i];
                }

                Image[] temp1 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 1, "/img/player1.png"), 6, 5);
                for (int i = 0; i < 30; i++) {
                    awayImages[(30 + i)] = temp1[i];
                }

                Image[] temp2 = CCanvas.loadSprites(canvas.imageColorsChange(_team, 1, "/img/player2.png"), 5, 3);
                for (int i = 0; i < 14; i++) {
                    awayImages[(60 + i)] = temp2[i];
                }
            }
        } catch (Exception exception) {
            System.err.println("CPlayer.loadImages() error: " + exception.toString());
        }

        CCanvas.cleanMem();
    }

    private void followGoalTarget(CPuck puck) {
        if (!hasGoalTarget) {
            return;
        }

        // 57600 is 240 squared. Inside that radius the player brakes by 6 per call and drops the
        // target once below speed 10; outside it he keeps steering with moveToward.
        if (CVector.dist2(x, y, goalX, goalY) <= 57600) {
            if (VSp.abs() < 10) {
                hasGoalTarget = false;
            } else {
                VSp.setAbs(VSp.abs() - 6);
            }
        } else {
            moveToward(goalX, goalY, puck);
        }

    }

    public boolean needDrawTime() {
        // True while a penalised player sits off the ice, the state in which the AI_ON_BORDER
        // countdown runs.
        return (foulDone && (aiState == AI_ON_BORDER));
    }

    /**
     * Уводит игрока из зоны ворот
     * @return true - если скорость игрока была изменена
     */
    private boolean handleGoalAreas() {
        // The box is |x - 1500| <= 445 with y <= 750 or y >= 5250. Between y 400 and 750 (and
        // mirrored between 5250 and 5600) the player is pushed away from x 1500 and toward the
        // middle of the rink. Below 400 or past 5600 he is pushed toward the end and keeps the
        // sign of his current x speed. Example: x 1600, y 600 adds (+10, +10). The zone target is
        // dropped so followGoalTarget doesn't fight the push.
        boolean adjusted = false;

        if (Math.abs(x - 1500) <= 445) {
            int ddx;
            int ddy;
            if (y <= 750) {
                ddx = (x - 1500 > 0 ? 10 : -10);
                if (y < 400) {
                    ddy = -10;
                    ddx = (VSp.getVX(VSp.abs()) > 0 ? 10 : -10);
                } else {
                    ddy = 10;
                }
                addSpeed(ddx, ddy);
                adjusted = true;
                hasGoalTarget = false;
            } else if (y >= 5250) {
                ddx = (x - 1500 > 0 ? 10 : -10);
                if (y > 5600) {
                    ddy = 10;
                    ddx = (VSp.getVX(VSp.abs()) > 0 ? 10 : -10);
                } else {
                    ddy = -10;
                }
                addSpeed(ddx, ddy);
                adjusted = true;
                hasGoalTarget = false;
            }
        }

        return adjusted;
    }

    private boolean isPassClear(CPlayer[] player, CPlayer target) {
        // A receiver more than 1000 away (distance squared above 1000000) is never clear. Then
        // each of the other block's five players (6..10 for the top side, 0..4 otherwise) blocks
        // the pass if between() puts him within 330 of the line to the receiver.
        if (CVector.dist2(x, y, target.x, target.y) > 1000000) {
            return false;
        }

        int from = 0;
        int to = 5;

        if (teamTop) {
            from = 6;
            to = 11;
        }

        for (int i = from; i < to; i++) {
            if (between(target, player[i]) > 330) {
                continue;
            }
            return false;
        }

        return true;
    }

    public byte pass(CPlayer[] player, CPuck puck) {
        // Prefers the nearest teammate ahead of the skating direction and falls back to the
        // nearest one anywhere. Returns the chosen index, or -1 when nobody qualified and no pass
        // was made.
        togate = -1;
        byte idx = nearestForwardTeammate(player);
        if (idx == -1) {
            idx = nearestTeammate(player);
        }
        if (idx != -1) {
            passTo(player[idx], puck);
        }
        return idx;
    }

    public void passTo(CPlayer player, CPuck puck) {
        togate = -1;
        int targetX = player.x;
        int targetY = player.y;
        byte fNaturalSpeed = 100;
        // Flight time is the distance divided by 100, e.g. 800 gives 8. The aim then leads the
        // receiver by ((200 * 8) >> 8) = 6 times the components player.VSp.getVX and getVY return.
        int time = CVector.dist(x, y, targetX, targetY) / fNaturalSpeed;

        int RATIO_VEL = 200;
        int ax = targetX + (((RATIO_VEL * time) >> 8) * player.VSp.getVX(VSp.abs()));
        int ay = targetY + (((RATIO_VEL * time) >> 8) * player.VSp.getVY(VSp.abs()));

        kickPuck(puck, ax - x, ay - y, fNaturalSpeed);
    }

    public void pause() {
        // Stores the remaining penalty time in foulSeconds and restarts the count from now, so the
        // AI_ON_BORDER formula keeps returning the remaining time. The first call after foul() is
        // what starts the countdown, because foul() leaves pauseTime at -1.
        if (foulDone) {
            foulSeconds = foulLeft;//запоминаем оставшееся время удаления
            pauseTime = System.currentTimeMillis();//отсчёт продолжается от текущего момента
        }
    }

    public void release() {
        // After this, tact, setSpeed and the replay methods can't be used on this object, since
        // they dereference the nulled fields.
        replayX = null;
        replayY = null;
        replayFrame = null;
        VSp = null;
        facing = null;
    }

    /**
     * Releases the away kit sprites and, for the home kit, also the home,
     * referee, border and time table images.
     * @param _homeKit
     */
    public void releaseImages(boolean _homeKit) {
        // Releasing the home kit also drops the shared referee, border and time table images, so
        // draw, foul and drawFoulTime need loadImages(true) again.
        if (_homeKit) {
            borderImage = null;
            for (byte i = 0; i < 74; i++) {
                homeImages[i] = null;
            }
            for (byte i = 0; i < 28; i++) {
                refereeImages[i] = null;
            }

            timeTableImage = null;
        }
        for (byte i = 0; i < 74; i++) {
            awayImages[i] = null;
        }
    }

    public void resetAI() {
        // Only the AI state changes; position, speed and ownAI stay as they are.
        aiState = AI_BEGIN;
    }

    public void returnToGame(boolean controlledByComputer) {
        // A benched player in AI_WAIT is released only when controlledByComputer is true; any
        // other player is always released.
        if ((!controlledByComputer) && (aiState == AI_WAIT)) {
            return;
        }
        col = true;
        foulDone = false;
        ownAI = false;
    }

    public void setDir(byte _dir) {
        dir = _dir;
    }

    public void setMove(byte _move) {
        // Restarts the animation from its first frame, even when the same motion is set again.
        motion = _move;
        frameTimer = 0;
        frameIndex = 0;
    }

    /**
     * Восстанавливает координаты и кадр игрока из записи реплэй-сцены
     * @param  index  номер записи
     */
    public void setReplayValues(int index) {
        // draw keeps this frame in replayMode instead of recomputing it from the tables.
        x = replayX[index];
        y = replayY[index];
        frame = replayFrame[index];
    }

    public void setSide(int _side) {
        // Adds to x, so each call shifts the referee another 190: left for side 0, right
        // otherwise.
        side = (byte) _side;
        x += (190 * (side == 0 ? -1 : 1));
    }

    public void setSpeed(int vx, int vy) {
        // Speed cap: 80 for team -1, otherwise 60 + 2 * team stat slot 2; e.g. a stat of 7 gives
        // 74. VSp.setDir receives the cap together with the requested components.
        int maxSpeed = 80;
        if (team != -1) {
            maxSpeed = maxSpeed - 20 + (CGame.teamStat[(CGame.teamStatCount * team) + 2] << 1);
        }
        VSp.setDir(vx, vy, maxSpeed);
        // A zero request leaves facing unchanged, so a stopped player keeps the direction he last
        // moved in for shots and puck placement.
        if ((vx != 0) || (vy != 0)) {
            facing.setDir(VSp.vx, VSp.vy, 1000);
            facing.setAbs(r);
        }
        // A goalkeeper's dir is not derived from his speed here; it changes through setDir.
        if (type != TYPE_GOALKEEPER) {
            updateDir();
        }
    }

    public void setType(byte _type) {
        type = _type;
    }

    /**
     * Shoots the puck in the direction the player is facing; the shot gets stronger with the player's speed.
     * @param puck
     */
    public void shot(CPuck puck) {
        // Example: at speed 30 the base power is 90, before the extras kickPuck adds.
        kickPuck(puck, facing.vx, facing.vy, VSp.abs() + 60);
    }

    /**
     * Puts the puck in front of the player and sends it in the direction (ddx, ddy).
     * The power grows with the team's shot skill and gets a random bonus unless the puck is held by the active player.
     * @param puck
     * @param ddx
     * @param ddy
     * @param _power
     */
    private void kickPuck(CPuck puck, int ddx, int ddy, int _power) {
        // The puck is placed at the tip of facing (r = 110 ahead) before it is launched. The AI
        // reads lastPasser, and togate is cleared so a pass doesn't keep a shot flagged.
        lastPasser = this;
        togate = -1;
        puck.x = x + facing.vx;
        puck.y = y + facing.vy;
        // Extra power is 3 times team stat slot 0, plus 20..39 when the puck isn't held by
        // CGame.plActive; e.g. a stat of 4 and a roll of 5 add 12 + 25 = 37.
        int extra = 3 * CGame.teamStat[CGame.teamStatCount * team];
        if (puck.user != CGame.plActive) {
            extra += 20 + Math.abs(CGame.rand.nextInt() % 20);
        }
        puck.setSpeed(ddx, ddy, _power + extra, this);
        switch (type) {
            case TYPE_ATTACKER:
            case TYPE_DEFENDER:
                setMove(PM_KICK);
                break;
            case TYPE_GOALKEEPER:
                setMove(GM_KICK);
                break;
        }
    }

    /**
     * Shoots at gate 0 (y 400, guarded by player[5]) or gate 1 (y 5600, guarded by player[11]). It
     * sets both side modes so the shooting side attacks and the other defends, and flags the shot
     * in togate for the goalkeeper AI.
     */
    public void shotToGate(CPlayer[] player, CPuck puck, int gate, int _power) {
        CPlayer gateman = null;
        if (gate == 0) {
            targetY = 510;
            aimode0 = 2;
            aimode1 = 3;
            gateman = player[5];
        } else {
            targetY = 5490;
            aimode0 = 3;
            aimode1 = 2;
            gateman = player[11];
        }
        byte tries = 10;
        do {
            tries--;

            // rand % 450 lies in -449..449 and the shift halves it, so targetX falls in
            // 1275..1724. Up to 10 rolls look for a point at least 160 from the goalkeeper; after
            // that the last roll is used.
            targetX = 1500 + ((CGame.rand.nextInt() % 450) >> 1);
        } while ((Math.abs(gateman.x - targetX) < 160) && (tries > 0));
        if (gate == 0) {
            targetY = 400;
            aimode0 = 2;
            aimode1 = 3;
        } else {
            targetY = 5600;
            aimode0 = 3;
            aimode1 = 2;
        }
        // togate is set after this call because kickPuck clears it.
        kickPuck(puck, targetX - x, targetY - y, 100 + _power);

        if (gate == 0) {
            togate = 0;
        } else {
            togate = 1;
        }
    }

    /**
     * Sets ai state to a gameStart mode and sets a frametimer with a random delay
     * @param num
     */
    public void startMatch(byte num) {
        // The random delay stored in frameTimer is counted down by ownAIStep in AI_GAME_START.
        matchIndex = num;
        ownAI = true;
        aiState = AI_GAME_START;
        frameTimer = (byte) (3 + Math.abs(CGame.rand.nextInt() % 5));//задержка перед вбрасыванием, 3..7 тактов
    }

    /**
     * Moves the player by his speed, keeps him inside the rink and advances his animation.
     */
    public void tact(byte index, CPlayer[] player, CPuck puck) {
        // Friction of 1 per call is applied before the move, and keepInside runs after it, so the
        // clamp acts on the new position.
        VSp.setAbs(VSp.abs() - 1);
        x += VSp.vx;
        y += VSp.vy;

        if (col) {
            keepInside();		//Keep the player within the rink's borders
        }
        switch (type) {
            case TYPE_ATTACKER:
            case TYPE_DEFENDER:
                playerTact(puck);
                break;
            case TYPE_GOALKEEPER:
                keeperTact();
                break;
            case TYPE_REFEREE:
                refereeTact();
                break;
        }
    }

    /**
     * Places the puck at the player's stick according to the direction he is facing.
     * @param puck
     */
    public void tact(CPuck puck) {
        // Offsets from the player's centre: up (-30, -150), down (30, 150), left (-120, 0), right
        // (120, 0).
        int mx = 0;
        int my = 0;
        switch (dir) {
            case PD_UP:
                mx = -30;
                my = -150;
                break;
            case PD_DOWN:
                mx = 30;
                my = 150;
                break;
            case PD_LEFT:
                mx = -120;
                my = 0;
                break;
            case PD_RIGHT:
                mx = 120;
                my = 0;
                break;
        }
        puck.x = (x + mx);
        puck.y = (y + my);

    }

    /**
     * Выбирает AI в зависимости от типа игрока.
     *
     * @param index - player index
     * @param player - all players
     * @param puck - CPuck class Object
     */
    public void tactAI(byte index, CPlayer[] player, CPuck puck) {
        // Every role except the referee runs ownAIStep while ownAI is set; the referee always runs
        // refereeAI.
        switch (type) {
            case TYPE_ATTACKER:
                if (ownAI) {
                    ownAIStep(index, player, puck);
                } else {
                    attackerAI(index, player, puck);
                }
                break;
            case TYPE_DEFENDER:
                if (ownAI) {
                    ownAIStep(index, player, puck);
                } else {
                    defenderAI(index, player, puck);
                }
                break;
            case TYPE_GOALKEEPER:
                if (ownAI) {
                    ownAIStep(index, player, puck);
                } else {
                    goalkeeperAI(player, puck);
                }
                break;
            case TYPE_REFEREE:
                refereeAI(player, puck);
        }
    }

    private void keeperTact() {
        // Pins y to 510 (top) or 5490 (bottom) and x to 1302..1697. One-shot kick and save motions
        // return to GM_STAY when their animation wraps.
        if (teamTop) {
            y = 510;
        } else {
            y = 5490;
        }
        //ограничение движения вратаря в воротах
        int maxBound = 1302;
        if (x < maxBound) {
            x = maxBound;
        } else {
            maxBound = 1697;
            if (x > maxBound) {
                x = maxBound;
            }
        }
        switch (motion) {
            case GM_STAY:
                animation();
                break;
            case GM_KICK:
                if (animation()) {
                    motion = GM_STAY;
                }
                break;
            case GM_LOW_DEFENCE:
                if (animation()) {
                    motion = GM_STAY;
                }
                break;
            case GM_DEFENCE:
                if (animation()) {
                    motion = GM_STAY;
                }
                break;
        }
    }

    private void playerTact(CPuck puck) {
        // Idle and carrying skaters animate only while moving; at rest the frame is held at the
        // first one. A kick returns to PM_CAPTURED or PM_EMPTY depending on who holds the puck
        // when it ends.
        switch (motion) {
            case PM_EMPTY:
            case PM_CAPTURED:
                if (VSp.abs() > 0) {
                    animation();
                } else {
                    frameIndex = 0;
                }
                break;
            case PM_KICK:
                if (animation()) {
                    if (puck.user == this) {
                        setMove(PM_CAPTURED);
                    } else {
                        setMove(PM_EMPTY);
                    }
                }
                break;
            case PM_WIN:
                animation();
                break;
            case PM_FALL:
                // A fall plays once, then holds frameIndex 1 for 10 calls before PM_EMPTY. The
                // speed drops by 4 on every call throughout.
                if (waitTimer <= 0) {
                    if (animation()) {
                        waitTimer = 10;
                        frameIndex = 1;
                    }
                } else {
                    waitTimer--;
                    if (waitTimer == 0) {
                        setMove(PM_EMPTY);
                    }
                }
                VSp.setAbs(VSp.abs() - 4);
                break;
        }
    }

    private void refereeTact() {
        // RM_WASHER plays once and returns to RM_MOVE. RM_PENALTY plays once, holds frame 0 for 10
        // calls, then returns to RM_MOVE.
        switch (motion) {
            case RM_WASHER:
                if (animation()) {
                    setMove(RM_MOVE);
                }
                break;
            case RM_PENALTY:
                if (waitTimer <= 0) {
                    if (animation()) {
                        waitTimer = 10;
                        frameIndex = 0;
                    }
                } else {
                    waitTimer--;
                    if (waitTimer == 0) {
                        setMove(RM_MOVE);
                    }
                }
                break;
        }
    }

    public void takeOff(CPlayer[] player, CPuck puck) {
        // A free puck within 180 is simply passed on. A carrier who isn't a goalkeeper, within
        // 270, loses the puck when Math.abs(rand % 150), in 0..149, beats 10 times his team's stat
        // slot 1; e.g. a stat of 5 gives 99 chances in 150.
        if (puck.user == null) {
            if (CVector.dist(x, y, puck.x, puck.y) <= 180) {
                pass(player, puck);
            }
        } else if ((puck.user.type != TYPE_GOALKEEPER) && (CVector.dist(x, y, puck.user.x, puck.user.y) <= 270) && (Math.abs(CGame.rand.nextInt() % 150) > 10 * CGame.teamStat[(CGame.teamStatCount * puck.user.team + 1)])) {
            // A take from behind makes the carrier fall in 30 of 100 rolls, a take from the front
            // in 10. The fall sets foulDone on the tackler, and the puck changes hands either way.
            if (puck.user.facing.cosAngle(x - puck.user.x, y - puck.user.y) < 0) {//Если отбор сзади
                if (Math.abs(CGame.rand.nextInt() % 100) < 30) {
                    puck.user.setMove(PM_FALL);//Фол: игрок падает
                    foulDone = true;
                }
            } else if (Math.abs(CGame.rand.nextInt() % 100) < 10) {
                puck.user.setMove(PM_FALL);
                foulDone = true;
            }
            capturePuck(puck.user, puck);
        }
        // The kick animation plays whether or not the attempt won the puck.
        switch (type) {
            case TYPE_ATTACKER:
            case TYPE_DEFENDER:
                setMove(PM_KICK);
                break;
            case TYPE_GOALKEEPER:
                setMove(GM_KICK);
                break;
        }

    }

    private void setGoalTarget(int _goalX, int _goalY) {
        // A point already within 240 (57600 = 240 squared) is ignored, so hasGoalTarget is set
        // only for targets that still need travel.
        if (CVector.dist2(x, y, _goalX, _goalY) <= 57600) {
            return;
        }
        goalX = _goalX;
        goalY = _goalY;
        hasGoalTarget = true;
    }

    /**
     * Направляет игрока к точке (_x, _y), обходя ворота сбоку
     * @param _x
     * @param _y
     * @param puck
     */
    private void moveToward(int _x, int _y, CPuck puck) {
        // sideStep is recomputed on every call. If handleGoalAreas pushed the player, the target
        // is not pursued on this call.
        sideStep = false;
        if (handleGoalAreas()) {
            return;
        }
        // A target within 225 of x 1500 and past a goal line, while the player is in the band in
        // front of that goal, is replaced by x 1945 or 1055 on the player's side, so he skates
        // around the goal instead of into it.
        if (Math.abs(_x - 1500) < 225) //Если цель напротив ворот
        {
            if (_y < 400) {//Если цель за верхними воротами
                if ((y > 400) && (y < 800)) {//если игрок перед воротами
                    _x = (x > 1500 ? 1945 : 1055);
                    sideStep = true;
                }
            } else if ((_y > 5600) && (y < 5600) && (y > 5200)) {
                _x = (x > 1500 ? 1945 : 1055);
                sideStep = true;
            }
        }

        int dx = _x - x;
        int dy = _y - y;
        int dadx = Math.abs(dx);
        int dady = Math.abs(dy);

        if (dy < 0) // Если цель выше
        {
            // 108/256 is about 0.42. Movement is straight up or down when |dx| < 0.42 |dy|,
            // sideways when 0.42 |dx| > |dy|, and diagonal otherwise. Example: dx 300, dy -400
            // fails both tests and adds (5, -5).
            if (dadx < (dady * 108) >> 8) { //Движение прямо вверх
                addSpeed(0, -5);
            } else if (((dadx * 108) >> 8) > dady) {
                if (dx > 0) {
                    addSpeed(5, 0);
                } else {
                    addSpeed(-5, 0);
                }
            } else if (dx > 0) {
                addSpeed(5, -5);
            } else {
                addSpeed(-5, -5);
            }
        } else if (dadx < (dady * 108) >> 8) {
            // Straight down adds 15 per call, while straight up adds 5.
            addSpeed(0, 15);
        } else if (((dadx * 108) >> 8) > dady) {
            if (dx > 0) {
                addSpeed(5, 0);     //=> движение вправо
            } else {
                addSpeed(-5, 0);
            }
        } else if (dx > 0) {
            addSpeed(5, 5);
        } else {
            addSpeed(-5, 5);
        }
        // With the puck free, a player moving faster than 20 within 330 of the target (108900 =
        // 330 squared) brakes by 6 so he doesn't overshoot it.
        if (puck.user == null) {
            if ((dx * dx + dy * dy < 108900) && (VSp.abs() > 20)) {
                VSp.setAbs(VSp.abs() - 6);
            }
        }

    }
}//CPlayer
