/*
 * Ambient mob drawn as one coloured box whose size, colour and despawn distance depend on its
 * Kind. The constructor picks these and a starting velocity. Each tickAi call advances a bob phase
 * and countdown timers and, per kind, adjusts height or velocity, triggers jumps or heading
 * changes, and plays sounds; it always returns false. render turns the box to face its horizontal
 * velocity.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.audio.SfxSynth;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;

/**
 * A particle-style ambient mob: a single colored cube that wanders or drifts based on its kind.
 */
public final class SimpleMob extends Mob {

    public enum Kind { FAIRY, HOPPER, SPIDER, BIRD, BEE }

    private final Kind kind;
    private final Model model;
    private final ModelInstance instance;
    private final SfxSynth sfx;
    /**
     * The timers count down in seconds and start at 0, so on the first tick a hopper jumps, a
     * spider picks a heading, and a bird or bee makes its sound.
     */
    private float bobPhase;
    private float chirpTimer;
    private float wanderTimer;

    public SimpleMob(Kind kind, Vector3 spawn, SfxSynth sfx) {
        this.kind = kind;
        this.sfx = sfx;
        this.position.set(spawn);
        // A random starting phase keeps mobs spawned together from bobbing in step.
        this.bobPhase = (float) (Math.random() * Math.PI * 2);

        ModelBuilder b = new ModelBuilder();
        Material mat = new Material();
        float w, h, d;
        switch (kind) {
            case FAIRY: w = h = d = 0.30f; mat.set(ColorAttribute.createDiffuse(1f, 0.8f, 1f, 1f)); despawnDistance = 30f; break;
            case HOPPER: w = h = 0.30f; d = 0.50f; mat.set(ColorAttribute.createDiffuse(0.4f, 0.7f, 0.2f, 1f)); despawnDistance = 40f; break;
            case SPIDER: w = 0.70f; h = 0.40f; d = 0.70f; mat.set(ColorAttribute.createDiffuse(0.15f, 0.1f, 0.1f, 1f)); despawnDistance = 35f; break;
            case BIRD: w = 0.40f; h = 0.30f; d = 0.50f; mat.set(ColorAttribute.createDiffuse(0.7f, 0.5f, 0.3f, 1f)); despawnDistance = 50f; break;
            case BEE: w = h = d = 0.25f; mat.set(ColorAttribute.createDiffuse(1f, 0.8f, 0.1f, 1f)); despawnDistance = 25f; break;
            default: w = h = d = 0.5f; mat.set(ColorAttribute.createDiffuse(Color.WHITE)); break;
        }
        model = b.createBox(w, h, d, mat, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
        instance = new ModelInstance(model);

        // Spawn-specific initial velocity.
        switch (kind) {
            // Directions are normalised before scaling, so scl sets the speed: 2 for fairies, 1.5
            // for spiders, 4 for birds and 2.5 for bees. Hoppers start still and wait for tickAi
            // to jump.
            case FAIRY: velocity.set(rand(-1, 1), rand(-0.2f, 0.2f), rand(-1, 1)).nor().scl(2f); break;
            case HOPPER: velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(0f); despawnTime = 30f; break;
            case SPIDER: velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(1.5f); break;
            // Birds also start 8 units above the spawn point.
            case BIRD: velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(4f); position.y += 8f; break;
            case BEE: velocity.set(rand(-1, 1), rand(-0.3f, 0.3f), rand(-1, 1)).nor().scl(2.5f); break;
        }
    }

    private static float rand(float lo, float hi) { return (float) (Math.random() * (hi - lo) + lo); }

    @Override
    protected boolean tickAi(float dt, Vector3 cameraPos, boolean complexAi) {
        // The phase advances 6 radians per second.
        bobPhase += dt * 6f;
        wanderTimer -= dt;
        switch (kind) {
            case FAIRY:
                // Adding sin(phase)·dt·0.8 each tick moves the fairy up and down by about 0.8/6 ≈
                // 0.13 around its path.
                position.y += (float) Math.sin(bobPhase) * dt * 0.8f;
                if (complexAi) { velocity.x += rand(-0.4f, 0.4f) * dt; velocity.z += rand(-0.4f, 0.4f) * dt; }
                break;
            case HOPPER:
                if (wanderTimer <= 0f) {
                    // A jump sets upward speed 8 with unnormalised horizontal drift in -1..1, then
                    // waits 1.5 to 3 s. Under gravity 18 it peaks about 8²/(2·18) ≈ 1.8 above
                    // take-off.
                    velocity.set(rand(-1, 1), 8f, rand(-1, 1));
                    wanderTimer = rand(1.5f, 3f);
                } else {
                    velocity.y -= 18f * dt;
                    // Height 64 acts as a fixed floor for hoppers and stops the fall there.
                    if (position.y < 64f) { position.y = 64f; velocity.y = 0; }
                }
                break;
            case SPIDER:
                if (wanderTimer <= 0f) {
                    // Picks a new heading every 2 to 5 s, at speed 2.2 with complexAi and 1.4
                    // without.
                    velocity.set(rand(-1, 1), 0, rand(-1, 1)).nor().scl(complexAi ? 2.2f : 1.4f);
                    wanderTimer = rand(2f, 5f);
                }
                break;
            case BIRD:
                position.y += (float) Math.sin(bobPhase * 0.5f) * dt * 0.5f;
                chirpTimer -= dt;
                // Birds play a sound every 5 to 12 s and bees every 2 to 5 s, only when sfx is not
                // null.
                if (chirpTimer <= 0f) { chirpTimer = rand(5f, 12f); if (sfx != null) sfx.play(SfxSynth.Sfx.BIRD); }
                break;
            case BEE:
                position.y += (float) Math.sin(bobPhase * 1.5f) * dt * 0.5f;
                chirpTimer -= dt;
                if (chirpTimer <= 0f) { chirpTimer = rand(2f, 5f); if (sfx != null) sfx.play(SfxSynth.Sfx.BUZZ); }
                // With complexAi, bees and fairies gain small random horizontal drift each tick,
                // so their paths curve slowly.
                if (complexAi) { velocity.x += rand(-0.6f, 0.6f) * dt; velocity.z += rand(-0.6f, 0.6f) * dt; }
                break;
        }
        return false;
    }

    @Override
    public void render(ModelBatch batch, Environment env) {
        instance.transform.idt();
        instance.transform.setTranslation(position);
        // atan2(x, z) turns the box's local +Z toward the direction of travel: velocity (1, 0, 0)
        // gives 90 degrees, and zero velocity gives 0.
        float yaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
        instance.transform.rotate(0, 1, 0, yaw);
        batch.render(instance, env);
    }

    @Override
    public void dispose() { model.dispose(); }
}
