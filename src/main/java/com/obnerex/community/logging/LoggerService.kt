/*
 * Gives the implementer's single [Logger] to code that needs logging.
 */
package com.obnerex.community.logging

import com.obnerex.community.data.Logger

interface LoggerService {
    val logger: Logger
}
