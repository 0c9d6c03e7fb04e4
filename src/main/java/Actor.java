/**
 * Keeps game pieces in one doubly linked list rooted at the static head, together with each
 * piece's position, timers and animation state. link appends at the tail and unlink splices a node
 * out, keeping head on the first node. startAnim picks a frame name from animNames by kind and
 * variant and restarts it in the file that animFiles gives for the same kind. playPhase and
 * getAnimName build on that frame, setTiming records a timed move and toggleState flips the
 * direction.
 */
public final class Actor {
    public Actor next = null;
    public Actor prev = null;
    public static Actor head = null;

    public int x;
    public int y;
    public byte phase;
    public int[] keyParts = null;
    public byte kind;
    public int frame = -1;
    public int timer;
    public int shownTimer;
    public byte mode;
    public int count;
    public int moveFrom;
    public int moveTo;
    public int repeat;
    public int extra;
    public int moveDuration;
    public byte animType;
    public byte variant;
    public long startTime;
    public boolean looping;
    public boolean done;
    public long moveStart;
    public byte direction;
    public int layer;
    public int depth;
    public int zOrder;
    public int group;
    public int worldX;
    public int worldY;
    public int originWorldX;
    public int originWorldY;
    public int originScreenX;
    public int originScreenY;
    public int lives;
    public int maxLives;
    public byte skipTurn;
    public byte subtype;
    public int messageIndex;

    /**
     * Indexed first by kind, then by frame. startAnim selects column animId + variant * 4, so
     * names come in groups of four per variant. Row 6 is empty, so kind 6 has no frame.
     */
    public static String[][] animNames = {
            {"1_3", "1_2", "1_1", "1_4", "3_3", "3_2", "3_1", "3_4"},
            {"1", "2", "3", "4", "5", "pricel"},
            {"1", "2", "3", "4", "5"},
            {"kub", "kub_1", "kub_2", "kub_3", "kub_4", "kub_5", "kub_6"},
            {"2_3", "2_2", "2_1", "2_4", "3_3", "3_2", "3_1", "3_4", "4_3", "4_2", "4_1", "4_4"},
            {"12"},
            new String[0],
            {"smile1", "smile2", "smile3"}
    };
    /**
     * Indexed by kind, like animNames. It has more entries than animNames has rows, so only kinds
     * 0 to 7 can start an animation.
     */
    public static String[] animFiles = {
            "/interface.anm3",
            "/mg3.anm3",
            "/mg1.anm3",
            "/interface.anm3",
            "/interface.anm3",
            "/interface.anm3",
            "/interface.anm3",
            "/interface.anm3",
            "/functional.anm3",
            "/boss.anm3",
            "/boss2.anm3",
            "/boss.anm3",
            "/functional.anm3",
            "/zalog.anm3",
            "/zalog.anm3",
            "/zalog.anm3",
            "/functional.anm3",
            "/functional.anm3",
            "/functional.anm3",
            "/interface.anm3"
    };

    public Actor(byte kind, long startTime) {
        this.kind = kind;
        animType = 0;
        mode = 0;
    }

    // Appends the actor to the end of the linked list.
    public final void link() {
        // Walks from head to the last node, so each append costs one step per listed actor. prev
        // stays null only when the list is empty.
        Actor prev = head;
        @SuppressWarnings("UnusedAssignment") Actor next = head;
        while (next != null) {
            prev = next;
            next = next.next;
        }
        if (prev == null) {
            this.next = this.prev = null;
            head = this;
        } else {
            this.next = null;
            this.prev = prev;
            prev.next = this;
        }
    }

    // Removes the actor from the linked list.
    public final void unlink() {
        // An actor with no neighbours is the only element when it is the head; the list is then
        // empty.
        if (next == null && prev == null && head == this) {
            head = null;
        } else if (next != null || prev != null) {
            if (next != null) {
                next.prev = prev;
            }
            if (prev != null) {
                prev.next = next;
            } else {
                // With no predecessor this actor was the head, so its successor becomes the new
                // head.
                head = next;
            }
        }
    }

    public final void playPhase(long animTime, int animId) {

        switch (animId) {
            case 0:
            case 1:
                startAnim(animTime, phase, true);
                break;

            case 2:
            case 3:
                // Modes other than 1 and 2 start no animation for ids 2 and 3. Example: mode 1
                // with phase 1 starts animation id 3.
                if (mode == 1) {
                    startAnim(animTime, 2 + phase, true);
                } else if (mode == 2) {
                    startAnim(animTime, 2, true);
                }

                ResourceUtils.nextRandom(700);
                break;
        }
    }

    public static void initState(Actor actor) {

        switch (actor.kind) {
            case 0:
                actor.timer = 100;
                break;
        }

        // shownTimer copies timer for every kind, but only kind 0 gets a preset value, 100.
        actor.shownTimer = actor.timer;
    }

    public final void setPosition(int x, int y, byte phase) {
        this.x = x; // X position
        this.y = y; // Y position
        this.phase = phase;
    }

    public final void startAnim(long time, int animId, boolean defaultDraw) {
        // Example: kind 4, variant 2 and animId 1 give frame 9, the name "4_2". frame must lie
        // inside animNames[kind].
        frame = animId + variant * 4;
        Animation.restartSprite(animFiles[kind], animNames[kind][frame], time);

        startTime = time;
        done = false;
        looping = defaultDraw;
    }

    // Sets a move from one value to another over period ms, starting at start.
    public final void setTiming(int from, int to, long start, int period) {
        moveFrom = from;
        moveTo = to;
        moveStart = start;
        moveDuration = period;
    }

    // Turns the piece round: toggles the direction within its pair, 0 and 1, or 2 and 3.
    public final void toggleState() {
        if (direction == 0) {
            direction = 1;
        } else if (direction == 1) {
            direction = 0;
        } else if (direction == 2) {
            // Directions other than 0, 1 and 2 all become 2.
            direction = 3;
        } else {
            direction = 2;
        }
    }

    // Retrieves the current animation name for the actor.
    public final String getAnimName() {
        // frame starts at -1, so startAnim must run before this call.
        return animNames[kind][frame];
    }
}
