package tordania.material;

/**
 * @category Material
 *
 * A texture material that can be prepared, bound, unbound and disposed on the GPU.
 *
 */
public interface Material {
    void setBatching(boolean isBatching);

    void bind();

    String getName();

    /**
     * Returns an int the manager never reads; loadMaterial calls it only for its side effect.
     */
    int prepare();

    void unbind();

    int getSize();

    int getOwner();

    void dispose();
}
