package com.pelriren.wallet.ui.tai

/**
 * Which road a consent record is for. Each road has its own record, so the
 * roads are granted and revoked independently.
 */
enum class TaiConsentRoad(val wire: String) {
    /** The hosted road. */
    Hosted("hosted"),

    /** The MCP door road. */
    McpDoor("mcp_door"),
}
