package com.lanvelin.mts.model.trace

import java.io.Serializable

/**
 * This class contains Event details will be sent with trace.
 */
class NewEvent : Serializable {
    /**
     * Like Event, but the data is a plain string, null unless given.
     */
    var name: String
    var data: String?=null

    constructor (name:String){
        this.name=name
    }

    constructor (name:String,data: String?){
        this.data=data
        this.name=name

    }


}
