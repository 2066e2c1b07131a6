package org.wellalix.adscreens

/** منفذ HTTP للجهاز المركزي. */
const val HUB_PORT = 8090
