/*
 * An interface with no members and a single object that implements it.
 */
package com.obnerex.community.service

interface EulaService

object PlayPubEulaService : EulaService
