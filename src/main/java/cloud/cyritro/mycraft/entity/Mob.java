package cloud.cyritro.mycraft.entity;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;

/** Lightweight local world decoration, removed when too far from the camera or too old. */
public abstract class Mob {
    public final Vector3 position = new Vector3();
    public final Vector3 velocity = new Vector3();
    public float age;

    public float despawnDistance;
    /**
     * The default means a mob never expires by age.
     */
    public float despawnTime = Float.POSITIVE_INFINITY;
    public boolean dead;

    /** Returns true when this mob should be removed. */
    public boolean update(float dt, Vector3 cameraPos, boolean complex) {
        age += dt;
        position.mulAdd(velocity, dt);
        if (cameraPos.dst(position) > despawnDistance) return true;
        if (age > despawnTime) return true;
        return tickAi(dt, cameraPos, complex);
    }

    /** Subclass behaviour; return true to mark dead. Default no-op (static mobs). */
    protected boolean tickAi(float dt, Vector3 cameraPos, boolean complex) { return false; }

    public abstract void render(ModelBatch batch, Environment env);

    public abstract void dispose();
}
