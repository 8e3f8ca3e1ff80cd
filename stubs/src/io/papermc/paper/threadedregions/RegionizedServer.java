// Stand-in for Folia's marker class: the stand-in server shows it to plug-ins only in its Folia mode.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
