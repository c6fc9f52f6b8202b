package bps.core.module;

/**
 * A module that another module needs.
 */
public class Dependency {
}
