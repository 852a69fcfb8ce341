package com.obnerex.community.service

interface AppServicesApi {
    /**
     * Registers the configured servers as sites, at app start.
     */
    fun bindAppServices()
}
