package com.fenlara.app.activities

import com.fenlara.app.adapters.RecyclerAdapter

/**
 * Stateless initializer for the adapter used by [Main2Activity]; each call
 * creates a new [RecyclerAdapter].
 */
internal object RecyclerAdapterFactory : Function0<RecyclerAdapter> {
    /**
     * No instance is cached, so callers never share an adapter.
     */
    override fun invoke(): RecyclerAdapter = RecyclerAdapter()
}
