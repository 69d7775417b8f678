package com.dorsadex.utils.security;

// The connection settings that scripts find in their binding under "dataStoreProperties".
public class DatabaseProperties {
	private String url;
	private String username;
	private String password;

	public DatabaseProperties(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
