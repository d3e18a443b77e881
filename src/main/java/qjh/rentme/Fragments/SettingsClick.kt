package qjh.rentme.Fragments

/**
 * Holds the fragment that SettingsClickRunnable starts its intent from.
 */
class SettingsClick(val fragment: SettingsFragment)
