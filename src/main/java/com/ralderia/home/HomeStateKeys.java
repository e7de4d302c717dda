/*
 * Supplies the names of stored preference keys and files; the cloud-state and new-task keys, and
 * the preference names built from them, switch to a prefixed form when the account module requires
 * login.
 */
package com.ralderia.home;

import com.ralderia.module.connectpdf.account.ZalteroAccountModule;

public class HomeStateKeys
{
	
	/**
	 * Public mutable flags, each true by default, that any code can change at runtime.
	 */
	public static boolean enableCloudState = true;

	public static boolean enableNewTask = true;

	public static boolean enableStateType = true;

	public static boolean enableEmail = true;

	public static boolean enableDefaultEmail = true;

	public static boolean enableZalteroDrive = true;

	public static boolean enableFlagG = true;

	/**
	 * When isLoginRequired is false the plain key is returned, otherwise the prefixed one, so each
	 * mode uses its own entry.
	 */
	public static String cloudStateKey()
	{
		if (!ZalteroAccountModule.getInstance().isLoginRequired())
			return "foxitcloudstate";
		return "foxitnet_foxitcloudstate";
	}

	public static String newTaskKey()
	{
		if (!ZalteroAccountModule.getInstance().isLoginRequired())
			return "havenewtask";
		return "foxitnet_havenewtask";
	}

	public static String stateTypeKey()
	{
		return "statetype";
	}

	public static String emailKey()
	{
		return "email";
	}

	public static String defaultEmailKey()
	{
		return "default_email";
	}

	public static String defaultEmailValue = "default_email";
	public static String netDefaultEmail = "foxitnet_default_email";


	/** The key under which the last signed-in e-mail is kept, in the account file. */
	public static final String KEY_LAST_EMAIL = "last_email";

	public static String getAccountFileName()
	{
		return "account";
	}

	public static String getEmailFileName()
	{
		return emailKey();
	}

	/**
	 * Same value as getPrefName, so both names change with the login mode.
	 */
	public static String getPreferenceName()
	{
		return newTaskKey();
	}

	public static String getPrefName()
	{
		return newTaskKey();
	}
}
