/*
 * Immutable build metadata read from a ResourceBundle under the keys build.version, build.date,
 * build.url and build.name, compared by value.
 */
package de.solnotor.inubit.clustermanager;

import java.util.Objects;
import java.util.ResourceBundle;

public class Version {
	final private String version;
	final private String date;
	final private String url;
	final private String name;

	/**
	 * A missing key makes getString throw MissingResourceException, which is not caught in main.
	 */
	public Version(ResourceBundle bundle) {
		this.version = bundle.getString("build.version");
		this.date = bundle.getString("build.date");
		this.url = bundle.getString("build.url");
		this.name = bundle.getString("build.name");
	}

	public String getVersion() {
		return version;
	}

	public String getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	/**
	 * Equal only when all four fields match, null-safe through Objects.equals; hashCode uses the
	 * same four fields, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Version) {
			Version that = (Version) o;
			return Objects.equals(this.version, that.version) &&
					Objects.equals(this.date, that.date) &&
					Objects.equals(this.url, that.url) &&
					Objects.equals(this.name, that.name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(version, date, url, name);
	}
}
