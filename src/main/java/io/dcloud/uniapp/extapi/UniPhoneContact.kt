/*
 * Takes the contact module's addPhoneContact and chooseContact values directly rather than as
 * function references.
 */
package io.dcloud.uniapp.extapi

val addPhoneContact = uts.sdk.modules.DCloudUniPhoneContact.addPhoneContact

val chooseContact = uts.sdk.modules.DCloudUniPhoneContact.chooseContact
