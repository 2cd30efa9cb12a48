// Stand-in for the host platform: localized texts. There is one text per key here: the one given.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The given text; only when arguments are given are they formatted into it, so a "%1$s" stays for
     * the caller's own String.format.
     */
    public static String loadKDString(String text, String key, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
