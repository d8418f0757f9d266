package io.zennenex.msl;

import dnw.srvlic.info.v2.CompLicInfoV2;

/**
 * any component that want to use {@link License} should extend {@link License}
 * and cached in {@link Licensor}
 */
public interface License<T extends Feature> {

    /*
    * get the edition of the license
    * */
    public CompLicInfoV2.LicEditionV2 getEdition();


    /*
    * determine if the feature is available
    * */
    public boolean isAvailableOf(T t);
}
