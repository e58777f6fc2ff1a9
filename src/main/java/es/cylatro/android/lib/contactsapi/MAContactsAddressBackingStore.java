/*
 * Pairs one or more original addresses, and the raw contact IDs they came from, with one working
 * address for editing. Both lists grow together, so index i of arOrigAddr goes with index i of
 * arRawContactIDs. The working address starts as a copy of the first original, so editing it
 * leaves the originals unchanged.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsAddressBackingStore {
	public ArrayList<MAContactsAddress> arOrigAddr = new ArrayList<MAContactsAddress>();
	public MAContactsAddress currAddress;
	public ArrayList<Integer> arRawContactIDs = new ArrayList<Integer>();
	public MAContactsAddressBackingStore() {
		currAddress = new MAContactsAddress();
	}

	public MAContactsAddressBackingStore(MAContactsAddress origAddr,	int nRawContactID) {
		arOrigAddr.add(origAddr);	
		arRawContactIDs.add(nRawContactID);
		currAddress = origAddr.copy();
	}

	/**
	 * Adds to both lists together; currAddress is left unchanged.
	 */
	public void addRawContactAddr(MAContactsAddress origAddr,	int nRawContactID) {
		arRawContactIDs.add(nRawContactID);
		arOrigAddr.add(origAddr);
	}
}
