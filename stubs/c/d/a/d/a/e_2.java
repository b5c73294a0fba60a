// Stand-in for the Play licensing library's LicenseCheckerCallback under its shrunk name.
package c.d.a.d.a;

public interface e_2 {
    /** applicationError */
    void b(int code);

    /** dontAllow */
    void c(int code);
}
