/*
 * Stand-in for the maker's JVM library (com.dassault_systemes.delmia.galravo), which no registry serves:
 * only the members that QJLauncher calls.
 */
package com.dassault_systemes.delmia.galravo;

/**
 * The Galravo applications whose JVM arguments are known.
 */
public enum QAppId {
	THIN_CLIENT
}
