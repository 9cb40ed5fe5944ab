/* Stand-in for Bukkit's EntityType (not the real API). */
package org.bukkit.entity;

/**
 * Only PLAYER here, unlike Bukkit's full list of entity types.
 */
public enum EntityType { PLAYER }
