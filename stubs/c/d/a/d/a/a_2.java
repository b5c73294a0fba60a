// Stand-in for the Play licensing library's AESObfuscator under its shrunk name. Licensing is a host
// service that is not rebuilt here; this only takes the constructor's arguments.
package c.d.a.d.a;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
