/*
 * Holds the snapshots of several licenses in one list, which starts empty rather than null; the
 * setter replaces it with whatever list is given.
 */
package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 许可快照：各许可的快照
 */
public class LicenseGeneralSnapshot {

    private List<LicenseSnapshot> licenseSnapshots = new ArrayList<>();

    public List<LicenseSnapshot> getLicenseSnapshots() {
        return licenseSnapshots;
    }

    public void setLicenseSnapshots(List<LicenseSnapshot> licenseSnapshots) {
        this.licenseSnapshots = licenseSnapshots;
    }
}
