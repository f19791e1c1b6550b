/*
 * Appends to the given SSE response one child expression per device account, holding the account
 * name, its authenticator's display label or an empty string, and the account type.
 */
package com.privino.meconnector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;

public class Accounts
{
	public static void getAccounts(SSE response, Context context)
	{
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		AuthenticatorDescription[] auth = accountManager.getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		for (Account account : accounts)
		{
			String type = null;
			// The label is read from the matching authenticator's own package; authenticators with
			// labelId 0 are skipped, and if several match the last one wins.
			for (AuthenticatorDescription a : auth)
				if (a.labelId != 0 && a.type.equals(account.type))
					type = pm.getText(a.packageName, a.labelId, null).toString();
			SSE item = response.addExpr();
			item.add(account.name);
			if (type != null)
				item.add(type);
			else
				item.add("");
			item.add(account.type);
		}
	}
};
