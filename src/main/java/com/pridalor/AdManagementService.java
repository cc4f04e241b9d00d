/*
 * Groups static, no-argument creation methods for clients, accounts, campaigns, ad groups and ads,
 * none returning a value.
 */
package com.pridalor;

public class AdManagementService
{
	public static void CreateClient()
	{
		
	}
	public static void CreateAccount()
	{
		
	}
	public static void CreateCampaign()
	{
		
	}
	public static void CreateAdGroup()
	{
		
	}
	public static void CreateAd()
	{
		
	}
}
