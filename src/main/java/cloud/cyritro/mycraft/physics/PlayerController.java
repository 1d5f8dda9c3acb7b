package cloud.cyritro.mycraft.physics;

import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

public final class PlayerController {
    public static final float MOVE_SPEED = 7f;
    public static final float JUMP_SPEED = 12f;
    public static final float GRAVITY = -40f;
    public static final float STEP_INTERVAL = 0.4f;
    /** Cap per-frame timestep so a one-off lag spike cannot tunnel us through a floor. */
    public static final float MAX_DELTA = 0.1f;
    /** Maximum vertical sub-step (metres). */
    public static final float MAX_Y_STEP = 1.0f;
    /** Terminal velocity (m/s). */
    public static final float TERMINAL_VELOCITY = -30f;
    /**
     * Below this the player is reset to y 80, in fly mode too.
     */
    public static final float VOID_Y = -10f;

    public final Vector3 position = new Vector3(0, 80, 0);
    public final Vector3 velocity = new Vector3();
    public boolean flyMode = true;
    public boolean canJump = false;

    private final World world;
    private final Collider collider;
    private final SfxSynth sfx;
    private float stepTimer = 0f;
    private boolean wantJump = false;
    private boolean wantUp = false;
    private boolean wantDown = false;
    private boolean autoJumpEnabled = true;
    private final Vector3 tmpNext = new Vector3();
    private final Vector3 tmpStep = new Vector3();
    /**
     * Settle deadline in epoch millis; 0 means not settling.
     */
    private long settleUntil;
    /**
     * Seconds of continuous overlap while walking; see update.
     */
    private float embeddedFor;

    public PlayerController(World world, Collider collider, SfxSynth sfx) {
        this.world = world;
        this.collider = collider;
        this.sfx = sfx;
    }

    /**
     * One key drives both jumping on foot and rising in fly mode.
     */
    public void setMoveInputs(boolean jumpOrUp, boolean down) {
        this.wantJump = jumpOrUp;
        this.wantUp = jumpOrUp;
        this.wantDown = down;
    }

    public void setAutoJumpEnabled(boolean enabled) {
        this.autoJumpEnabled = enabled;
    }

    public void toggleFly() { flyMode = !flyMode; velocity.y = 0; }

    /** Hold the player in place until the surrounding chunk has loaded, for at most 10 seconds. */
    public void beginTeleportSettle() {
        settleUntil = System.currentTimeMillis() + 10_000L;
        velocity.y = 0;
    }

    public boolean settling() {
        return settleUntil != 0;
    }

    /**
     * Lift the player out of solid terrain so they stand on top instead of being stuck inside.
     * Returns true if any vertical adjustment was applied.
     */
    public boolean riseOutOfBlocks() {
        // Probes upward in 0.1 steps up to 200 times (20 blocks), then adds 0.02 of clearance.
        // Returns false both when not embedded and when 20 blocks were not enough; position is
        // then unchanged.
        tmpStep.set(position);
        int steps = 0;
        // Cap the recovery at 20 blocks.
        while (steps < 200 && collider.collides(tmpStep)) {
            tmpStep.y += 0.1f;
            steps++;
        }
        if (steps > 0 && steps < 200) {
            position.y = tmpStep.y + 0.02f;
            velocity.y = 0f;
            return true;
        }
        return false;
    }

    /**
     * Scans only the player's own column from the foot block up, at most 160 blocks, for a free
     * foot and head cell, then puts the eye 1.6 + 0.05 above it and settles.
     */
    public void unstuck() {
        int y = (int) Math.floor(position.y - Collider.EYE_HEIGHT);
        int bx = (int) Math.floor(position.x), bz = (int) Math.floor(position.z);
        for (int i = 0; i < 160 && (world.getBlockWorld(bx, y, bz).isSolidForCollision()
                || world.getBlockWorld(bx, y + 1, bz).isSolidForCollision()); i++) {
            y++;
        }
        position.y = y + Collider.EYE_HEIGHT + 0.05f;
        velocity.y = 0;
        beginTeleportSettle();
    }

    /**
     * Set fly mode. Only clears velocity when the mode actually changes.
     */
    public void setFly(boolean on) {
        if (flyMode == on) return;
        flyMode = on;
        velocity.y = 0;
    }

    /**
     * Advance the player one tick.
     *
     * @param dt the delta time in seconds; clamped to MAX_DELTA.
     */
    public void update(float dt, Vector3 wishMove, Camera camera) {
        // Avoid giant first-frame or stalled-frame steps that tunnel through the floor.
        dt = Math.min(dt, MAX_DELTA);
        if (settleUntil != 0) {
            // Wait until the player's chunk has loaded or the settle timeout has passed.
            int scx = Math.floorDiv((int) Math.floor(position.x), 16);
            // floorDiv keeps negative coordinates in the right 16-wide chunk, e.g. x -1 is chunk
            // -1, not 0.
            int scz = Math.floorDiv((int) Math.floor(position.z), 16);
            if (world.hasChunk(scx, scz) || System.currentTimeMillis() >= settleUntil) {
                settleUntil = 0;
                velocity.y = 0;
                riseOutOfBlocks();
            } else {
                // While held, the camera still follows the player.
                velocity.y = 0;
                if (camera != null) {
                    camera.position.set(position);
                    camera.update();
                }
                return;
            }
        }

        if (!flyMode && collider.collides(position)) {
            embeddedFor += dt;
            // Only an overlap lasting more than 0.3 s triggers the lift, so brief contacts don't
            // pop the player upward.
            if (embeddedFor > 0.3f) {
                riseOutOfBlocks();
                embeddedFor = 0f;
            }
        } else {
            embeddedFor = 0f;
        }

        float wmLen = wishMove.len();
        // Longer input is cut to length 1 so diagonals aren't faster: (1, 0, 1) becomes about
        // (0.707, 0, 0.707). Shorter analogue input keeps its length. This rescales the caller's
        // vector.
        if (wmLen > 1f) wishMove.scl(1f / wmLen);

        tmpNext.set(position);
        tmpNext.x += wishMove.x * MOVE_SPEED * dt;
        tmpNext.z += wishMove.z * MOVE_SPEED * dt;
        if (!collider.collides(tmpNext)) {
            position.x = tmpNext.x; position.z = tmpNext.z;
        } else {
            // Blocked: slide along each axis alone. z is tried after x has moved, so it is tested
            // against the new x.
            tmpStep.set(tmpNext.x, position.y, position.z);
            if (!collider.collides(tmpStep)) position.x = tmpNext.x;
            tmpStep.set(position.x, position.y, tmpNext.z);
            if (!collider.collides(tmpStep)) position.z = tmpNext.z;
            if (!flyMode && autoJumpEnabled && canJump && wmLen > 0.001f) {
                // Auto-jump only when the same target is free one block higher, i.e. a one-block
                // ledge.
                tmpStep.set(tmpNext.x, position.y + 1f, tmpNext.z);
                if (!collider.collides(tmpStep)) {
                    velocity.y = JUMP_SPEED; canJump = false;
                    if (sfx != null) sfx.play(SfxSynth.Sfx.JUMP);
                }
            }
        }

        if (flyMode) {
            float vy = 0f;
            if (wantUp) vy = MOVE_SPEED;
            // Down wins when both are held. A blocked vertical move is dropped, not shortened.
            if (wantDown) vy = -MOVE_SPEED;
            velocity.y = vy;
            tmpStep.set(position.x, position.y + velocity.y * dt, position.z);
            if (!collider.collides(tmpStep)) position.y = tmpStep.y;
            canJump = true;
        } else {
            int pcx = Math.floorDiv((int) Math.floor(position.x), 16);
            int pcz = Math.floorDiv((int) Math.floor(position.z), 16);
            // Only a fall is held over an unloaded chunk; upward motion still proceeds.
            if (velocity.y < 0 && !world.hasChunk(pcx, pcz)) {
                // The player's chunk is not loaded yet, so there is no ground to land on: hold here
                // and stay grounded so the player can jump once the chunk arrives.
                velocity.y = 0f;
                canJump = true;
            } else {
                velocity.y += GRAVITY * dt;
                velocity.y = Math.max(velocity.y, TERMINAL_VELOCITY);
                // Sub-step so a fast fall cannot tunnel through the floor in one dt.
                float yStep = velocity.y * dt;
                // E.g. velocity -30 and dt 0.1 give yStep -3, so 3 sub-steps of -1.
                int steps = Math.max(1, (int) Math.ceil(Math.abs(yStep) / MAX_Y_STEP));
                float stepSize = yStep / steps;
                boolean collided = false;
                for (int s = 0; s < steps; s++) {
                    tmpStep.set(position.x, position.y + stepSize, position.z);
                    if (collider.collides(tmpStep)) {
                        collided = true;
                        break;
                    }
                    position.y = tmpStep.y;
                    canJump = false;
                }
                if (collided) {
                    // Only a downward hit is a landing; a head bump stops the rise but grants no
                    // jump.
                    if (velocity.y < 0) canJump = true;
                    velocity.y = 0f;
                }
            }
            // Checked after the vertical move, so a landing this tick can jump at once.
            if (canJump && wantJump) {
                velocity.y = JUMP_SPEED; canJump = false;
                if (sfx != null) sfx.play(SfxSynth.Sfx.JUMP);
            }
        }
        float footY = position.y - Collider.EYE_HEIGHT;
        // Outside fly mode y 0 acts as a floor: the feet are clamped to it.
        if (!flyMode && footY < 0) { position.y = Collider.EYE_HEIGHT; velocity.y = 0; canJump = true; }
        // Anything that falls below VOID_Y is reset to y=80 with zero velocity.
        if (position.y < VOID_Y) { position.y = 80f; velocity.y = 0f; canJump = true; }

        boolean moving = Math.abs(wishMove.x) + Math.abs(wishMove.z) > 0.001f;
        // Footsteps only while grounded and walking; the timer resets otherwise, so the first
        // sound comes 0.4 s into a walk.
        if (moving && canJump && !flyMode) {
            stepTimer += dt;
            if (stepTimer >= STEP_INTERVAL) {
                stepTimer = 0f;
                if (sfx != null) sfx.play(SfxSynth.Sfx.WALK);
            }
        } else stepTimer = 0f;

        if (camera != null) { camera.position.set(position.x, position.y, position.z); camera.update(); }
    }
}
