/*
 * License data is read once, from a named DataSource file, at construction. A null stream throws
 * NullPointerException. Otherwise the whole stream is read into a DataArray before it is closed,
 * and getLicenseData2 returns that data.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;

final public class LicenseFile extends License {
	final DataArray data;
	public LicenseFile(@NoNull DataSource dataSource, @NoNull String licenseFileName, @NoNull String licencee) throws IOException {
		SizedInputStream stream = dataSource.getSizedInputStream(licenseFileName);
		if (stream == null)
			throw new NullPointerException("stream is null.");
		data = new DataArray(stream);
		stream.close();
		this.setApplicationId(licencee);
	}
	
	@Override
	protected @NoNull DataArray getLicenseData2() {
		return data;
	}	
}
