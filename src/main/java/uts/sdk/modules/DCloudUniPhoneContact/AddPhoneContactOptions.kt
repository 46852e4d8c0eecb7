/*
 * Holds every input for adding one phone contact: 32 optional string fields for names, phone
 * numbers, addresses and work and home details, plus three optional callbacks. Each constructor
 * parameter defaults to null, so a caller can pass only the named fields it needs. The init block
 * then copies each parameter into the open property of the same name. Nothing here checks or
 * combines the values, so a field the caller leaves out stays null.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.UTSObject

/**
 * The class and all its properties are open, so a subclass may override any field; the assignments
 * in init then go through the overriding accessors.
 */
open class AddPhoneContactOptions(
    photoFilePath: String? = null,
    nickName: String? = null,
    lastName: String? = null,
    middleName: String? = null,
    firstName: String? = null,
    remark: String? = null,
    mobilePhoneNumber: String? = null,
    weChatNumber: String? = null,
    addressCountry: String? = null,
    addressState: String? = null,
    addressCity: String? = null,
    addressStreet: String? = null,
    addressPostalCode: String? = null,
    organization: String? = null,
    title: String? = null,
    workFaxNumber: String? = null,
    workPhoneNumber: String? = null,
    hostNumber: String? = null,
    email: String? = null,
    url: String? = null,
    workAddressCountry: String? = null,
    workAddressState: String? = null,
    workAddressCity: String? = null,
    workAddressStreet: String? = null,
    workAddressPostalCode: String? = null,
    homeFaxNumber: String? = null,
    homePhoneNumber: String? = null,
    homeAddressCountry: String? = null,
    homeAddressState: String? = null,
    homeAddressCity: String? = null,
    homeAddressStreet: String? = null,
    homeAddressPostalCode: String? = null,
    success: ((res: AddPhoneContactSuccess) -> Unit)? = null,
    fail: ((err: IAddPhoneContactFail) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
    // Optional contact photo file path
    open var photoFilePath: String? = null

    // Names
    open var nickName: String? = null
    open var lastName: String? = null
    open var middleName: String? = null
    open var firstName: String? = null

    open var remark: String? = null

    // Phone numbers
    open var mobilePhoneNumber: String? = null
    open var weChatNumber: String? = null

    // Addresses
    open var addressCountry: String? = null
    open var addressState: String? = null
    open var addressCity: String? = null
    open var addressStreet: String? = null
    open var addressPostalCode: String? = null

    // Organization and job info
    open var organization: String? = null
    open var title: String? = null
    open var workFaxNumber: String? = null
    open var workPhoneNumber: String? = null
    open var hostNumber: String? = null

    // Email and website
    open var email: String? = null
    open var url: String? = null

    // Work address
    open var workAddressCountry: String? = null
    open var workAddressState: String? = null
    open var workAddressCity: String? = null
    open var workAddressStreet: String? = null
    open var workAddressPostalCode: String? = null

    // Home contact info
    open var homeFaxNumber: String? = null
    open var homePhoneNumber: String? = null
 
    // Home address
    open var homeAddressCountry: String? = null
    open var homeAddressState: String? = null
    open var homeAddressCity: String? = null
    open var homeAddressStreet: String? = null
    open var homeAddressPostalCode: String? = null

    /**
     * Receives an AddPhoneContactSuccess result; it stays null when the caller gives no handler,
     * so code that invokes it must check for null first.
     */
    open var success: ((res: AddPhoneContactSuccess) -> Unit)? = null

    /**
     * Typed as the IAddPhoneContactFail interface, so it accepts an AddPhoneContactFailImpl or any
     * other implementation of that interface.
     */
    open var fail: ((err: IAddPhoneContactFail) -> Unit)? = null

    /**
     * Takes Any rather than a specific result type, so the handler itself must inspect or cast
     * whatever value it receives.
     */
    open var complete: ((res: Any) -> Unit)? = null

    /**
     * This block must stay below all the property declarations. Kotlin runs property initializers
     * and init blocks in source order, so an init placed above them would have its values reset to
     * null by the later = null initializers. The this. prefix is needed because each constructor
     * parameter shadows the property of the same name; without it the assignment would not reach
     * the property.
     */
    init {
        this.photoFilePath = photoFilePath
        this.nickName = nickName
        this.lastName = lastName
        this.middleName = middleName
        this.firstName = firstName
        this.remark = remark
        this.mobilePhoneNumber = mobilePhoneNumber
        this.weChatNumber = weChatNumber
        this.addressCountry = addressCountry
        this.addressState = addressState
        this.addressCity = addressCity
        this.addressStreet = addressStreet
        this.addressPostalCode = addressPostalCode
        this.organization = organization
        this.title = title
        this.workFaxNumber = workFaxNumber
        this.workPhoneNumber = workPhoneNumber
        this.hostNumber = hostNumber
        this.email = email
        this.url = url
        this.workAddressCountry = workAddressCountry
        this.workAddressState = workAddressState
        this.workAddressCity = workAddressCity
        this.workAddressStreet = workAddressStreet
        this.workAddressPostalCode = workAddressPostalCode
        this.homeFaxNumber = homeFaxNumber
        this.homePhoneNumber = homePhoneNumber
        this.homeAddressCountry = homeAddressCountry
        this.homeAddressState = homeAddressState
        this.homeAddressCity = homeAddressCity
        this.homeAddressStreet = homeAddressStreet
        this.homeAddressPostalCode = homeAddressPostalCode
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
