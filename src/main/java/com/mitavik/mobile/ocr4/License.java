/*
 * A subclass supplies the license data and the application ID, and activate hands both to native
 * code. activate requires setApplicationId first, passes the data's native pointer with the ID,
 * and frees the data whether or not activation succeeds.
 */
package com.mitavik.mobile.ocr4;

public abstract class License {
    private String applicationId;
    private static boolean licensed = false;

    private static final native boolean nativeSetLicenseData(long licenseDataPointer, String applicationId);

    protected abstract DataArray getLicenseData2();

    protected final void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    final void activate() throws LicenseException {
        if (applicationId == null) {
            throw new NullPointerException("Application ID was not set");
        }
        DataArray licenseData = getLicenseData2();
        if (licenseData == null) {
            throw new LicenseException(new NullPointerException("getLicenseData() returned null"));
        }

        try {
            if (!nativeSetLicenseData(licenseData.getPointerToNativeArray(), applicationId)) {
                throw new LicenseException();
            } else {
                // The flag is static, so one success counts for every instance, and nothing here
                // ever clears it.
                licensed = true;
            }
        } finally {
            licenseData.free();
        }
    }

    public final class LicenseException extends Exception {
        public LicenseException() {
            super();
        }

        public LicenseException(Throwable e) {
            super(e);
        }
    }


}
