/*
 * Stand-in for the host platform: one form (by number) that runs in gray.
 */
package kd.bos.entity.gray;

public class MetaGrayInfo {

    private final String number;

    public MetaGrayInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
