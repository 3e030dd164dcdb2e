package com.lanvelin.mts.model.trace

import com.lanvelin.mts.model.DistanceUpdatePayload

import java.io.Serializable

/**
 * This class contains Event details will be sent with trace.
 */
class Event : Serializable {
    /**
     * The name is always required; data stays null with the one-argument constructor.
     */
    var name: String
    var data: DistanceUpdatePayload?=null

    constructor (name:String){
        this.name=name
    }

    constructor (name:String,data: DistanceUpdatePayload?){
        this.data=data
        this.name=name

    }


}
