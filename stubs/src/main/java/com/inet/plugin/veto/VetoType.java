// Stand-in for the host server (not the real framework): what a plugin can veto.
package com.inet.plugin.veto;

/**
 * What a plugin vetoed. The stand-in host never asks for vetoes, so there are no values and listeners
 * always get null (= succeeded).
 */
public enum VetoType
{
}
