package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

import java.util.List;

/**
 * CommonLicense grants a feature only when the edition reaches getLeastEdition and is not listed
 * in getExcludeEditions.
 */
public interface Feature {

    /*
    * each feature should be able to display itself user-friendly
    * */
    public String toString();

    /*
    * the least edition which the feature needs to enable
    * */
    public CompLicInfoV2.LicEditionV2 getLeastEdition();

    /*
    * editions on which the feature is not available
    * */
    public List<CompLicInfoV2.LicEditionV2> getExcludeEditions();

    /*
    * specify the component name which the feature belongs to
    * */
    public String getCompName();
}
