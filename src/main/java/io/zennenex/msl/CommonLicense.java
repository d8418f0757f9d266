/*
 * Answers license queries from one component license record: the edition it holds, and whether
 * that edition enables a feature. A null record gives no edition and no available features.
 */
package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

public class CommonLicense<T extends Feature> implements License<T> {
    final CompLicInfoV2 compLic;

    public CommonLicense(CompLicInfoV2 compLic) {
        this.compLic = compLic;
    }

    @Override
    public CompLicInfoV2.LicEditionV2 getEdition() {
        if (compLic == null) {
            return null;
        }
        return compLic.getLicEdition();
    }

    /*
    * the feature determines which editions it is available on
    * */
    @Override
    public boolean isAvailableOf(T feature) {
        if (compLic == null) {
            return false;
        }
        CompLicInfoV2.LicEditionV2 edition = compLic.getLicEdition();
        // Compares enum declaration order, so any edition declared before the feature's least
        // edition is refused, even if not excluded.
        if (edition.ordinal() < feature.getLeastEdition().ordinal()) {
            return false;
        }
        if (feature.getExcludeEditions().contains(edition)) {
            return false;
        }
        return true;
    }
}
