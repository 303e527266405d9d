/*
 * Value type whose equality and hash cover both final strings and the mutable extra, so extra must
 * not change while an instance is a hash key. Only exact ServerProfile instances compare equal.
 */
package app.vbox;

import java.util.Objects;

public final class ServerProfile {

	public final String first;
	public final String second;
	public String extra;

	public ServerProfile(String first, String second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o != null) {
			Class<?> clazz = o.getClass();
			if (ServerProfile.class == clazz) {
				ServerProfile id = (ServerProfile) o;
				return Objects.equals(first, id.first)
					&& Objects.equals(second, id.second)
					&& Objects.equals(this.extra, id.extra);
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(first, second, this.extra);
	}
}
