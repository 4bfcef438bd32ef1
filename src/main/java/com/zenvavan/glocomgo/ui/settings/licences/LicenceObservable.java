/*
 * Wraps an optional LicenceModel for data binding and exposes its four fields as getters that
 * return null until a licence is set.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import androidx.databinding.BaseObservable;

public final class LicenceObservable extends BaseObservable {
    /**
     * Null until setLicence is called; each getter checks for null instead of relying on a default
     * model.
     */
    private LicenceModel licence;

    public final String getLicenceText() {
        LicenceModel licenceModel = this.licence;
        if (licenceModel != null) {
            return licenceModel.getLicenceText();
        }
        return null;
    }

    public final String getLink() {
        LicenceModel licenceModel = this.licence;
        if (licenceModel != null) {
            return licenceModel.getLink();
        }
        return null;
    }

    public final String getName() {
        LicenceModel licenceModel = this.licence;
        if (licenceModel != null) {
            return licenceModel.getName();
        }
        return null;
    }

    public final String getType() {
        LicenceModel licenceModel = this.licence;
        if (licenceModel != null) {
            return licenceModel.getType();
        }
        return null;
    }

    public final void setLicence(LicenceModel licenceModel) {
        this.licence = licenceModel;
        // notifyChange marks every bindable property changed, so all four bound getters are read
        // again after one call.
        notifyChange();
    }
}
