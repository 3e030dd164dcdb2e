/*
 * Declares an empty class; Error uses it as nullable additionalInfo.
 */
package com.lanvelin.mts.model.registration

class AdditionalInfo
