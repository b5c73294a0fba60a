// Stand-in for Play services' tasks OnSuccessListener under its shrunk name.
package c.d.a.b.h;

public interface d_2 {
    /** onSuccess */
    void e(Object result);
}
