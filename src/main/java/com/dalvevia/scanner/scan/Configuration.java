/*
 * Holds the scanner's connection settings: credentials, server url, group and proxy. They are
 * built either from a JSON file in the user's home folder or from prefixed environment variables.
 * A token takes precedence over credentials: the username and password getters return it while
 * set, setting either credential clears it, and setting a token clears both credentials.
 */
package com.dalvevia.scanner.scan;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

	private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

	/**
	 * Reads ~/.dalvevia/scanner-configuration.json; a missing or unreadable file falls back to the
	 * defaults instead of failing.
	 */
	public static Configuration userGlobalConfiguration() {
		String home = System.getProperty("user.home");
		Path path = Paths.get(home,".dalvevia");
		Path confPath = path.resolve("scanner-configuration.json");
		if(confPath.toFile().exists()){
			try {
				// Gson returns null for an empty file, which falls back to the defaults.
				Configuration configuration = new Gson().fromJson(FileUtils.readFileToString(confPath.toFile(), Charsets.UTF_8), Configuration.class);
				if (configuration != null) {
					return configuration;
				}
			} catch (JsonSyntaxException | IOException e) {
				LOGGER.error("Unable to read user dalvevia scanner configuration",e);
			}
		}
		return new Configuration();
	}

	/**
	 * A token variable is passed through both credential setters, so the token field itself stays
	 * null while both getters return it. Unset variables leave username, password and url null,
	 * replacing their defaults.
	 */
	public static Configuration environmentConfiguration() {
		Configuration envconf = new Configuration();
		String token = env("token");
		if( token != null) {
			envconf.setUsername(token);
			envconf.setPassword(token);
		} else {
			envconf.setUsername(env("username"));
			envconf.setPassword(env("password"));
		}
		envconf.setUrl(env("url"));
		envconf.setGroup(env("group"));

		envconf.setProxyHost(env("proxy_host"));
		String proxyPort = env("proxy_port");
		if (proxyPort != null) {
			try {
				// Trimmed first, so " 8080 " is accepted; a non-numeric value leaves the port
				// null.
				envconf.setProxyPort(Integer.valueOf(proxyPort.trim()));
			} catch (NumberFormatException e) {
				LOGGER.warn("Invalid proxy port: {}", proxyPort);
			}
		}
		envconf.setProxyUser(env("proxy_user"));
		envconf.setProxyPassword(env("proxy_password"));

		return envconf;
	}

	/**
	 * Reads DALVEVIA_<NAME>, e.g. "proxy_port" reads DALVEVIA_PROXY_PORT; an empty value counts as
	 * unset and yields null.
	 */
	private static String env(String name)
	{
		String prefixed = "DALVEVIA_"+name.toUpperCase();
		String value = System.getenv(prefixed);
		if (StringUtils.isEmpty(value))
			return null;
		return value;
	}

	/**
	 * These initial values survive JSON parsing when a key is absent, since Gson builds the object
	 * through the implicit no-argument constructor.
	 */
	private String username="demo";
	private String password="demo";
	private String token;

	private String url = "https://scan.scanner.example";
	private String group;

	private String proxyHost;
	private Integer proxyPort;
	private String proxyUser;
	private String proxyPassword;

	public String getUsername() {
		return token != null ? token : username;
	}


	/**
	 * Clearing the token makes getUsername return this value; after setToken the password stays
	 * null until set again.
	 */
	public void setUsername(String username) {
		this.username = username;
		this.token = null;
	}


	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}

	public String getPassword() {
		return token != null ? token : password;
	}

	public void setPassword(String password) {
		this.password = password;
		this.token = null;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Both credentials are cleared, so a later setUsername alone leaves getPassword returning
	 * null.
	 */
	public void setToken(String token) {
		this.token = token;
		this.username = null;
		this.password = null;
	}

	public void setProxyUser(String proxyUser)
	{
		this.proxyUser = proxyUser;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	public void setProxyPort(Integer proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Nullable
	public String getProxyHost() {
		return proxyHost;
	}

	@Nullable
	public Integer getProxyPort()
	{
		return proxyPort;
	}

	@Nullable
	public String getProxyUser() {
		return proxyUser;
	}

	@Nullable
	public String getProxyPassword() {
		return proxyPassword;
	}
}
