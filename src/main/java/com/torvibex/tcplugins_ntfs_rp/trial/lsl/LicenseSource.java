/*
 * Describes one trial product source: its name, the product code for an entity, the licensing
 * client for a context, and building a trial item from an entity and an expiration date.
 */
package com.torvibex.tcplugins_ntfs_rp.trial.lsl;

import android.content.Context;

import java.io.Serializable;

import shdd.android.components.licensing.LicenseClient;

import trial2.TrialItem;

interface LicenseSource <Entity extends Serializable, Item extends TrialItem<Entity>>
{
	String getProductName();

	String getProductCode(Entity entity);

	LicenseClient getLslService(Context context);

	Item fetchLicense(Entity userData, Long expirationDate);
}
