/*
 * Creates the app's single logger on first use.
 */
package com.obnerex.community.service

import com.obnerex.community.data.Logger
import com.obnerex.community.logging.LoggerService

object PlayPubLoggerService : LoggerService {
    override val logger: Logger by lazy { Logger() }
}
