// Stand-in for Minecraft's Session: the user name and the UUID.
package net.minecraft;

import java.util.UUID;

public record class_320(String method_1676, UUID method_44717) {
}
