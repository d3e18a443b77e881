package qjh.rentme.Fragments

/**
 * Holds the fragment that SettingsClick12Runnable starts its intent from.
 */
class SettingsClick12(val fragment: SettingsFragment)
