/*
 * Keeps the user's current picks as five observable lists: phone numbers, extensions, contacts,
 * extension phone numbers and mixed base contacts. Because every change publishes a fresh list, an
 * observer still holding the previous value never sees it change underneath it. clearAll resets
 * all five lists to empty. The getters hand out the MutableLiveData objects themselves. Callers
 * can therefore observe them, but they can also set values directly, null included, bypassing the
 * add and remove methods.
 */
package com.zenvavan.glocomgo.ui.main;

import androidx.lifecycle.ViewModel;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.List;

/**
 * Holds five separate lists, one per item kind. Each add or remove builds `updated` from the
 * current list with CollectionsKt.toMutableList, changes it and passes it on. If getValue() gives null, `updated` stays null
 * and null is passed on, never an empty list.
 */
public final class SelectionViewModel extends ViewModel {
    /**
     * The five fields are independent. Adding an Extension to extensions does not add it to
     * baseContacts, so a caller tracking both must call both add methods.
     */
    private final androidx.lifecycle.MutableLiveData<List<PhoneNumber>> pickerPhoneNumbers;
    private final androidx.lifecycle.MutableLiveData<List<Extension>> extensions;
    private final androidx.lifecycle.MutableLiveData<List<Contact>> contacts;
    private final androidx.lifecycle.MutableLiveData<List<ExtensionPhoneNumber>> extensionPhoneNumbers;
    private final androidx.lifecycle.MutableLiveData<List<BaseContact>> baseContacts;

    public SelectionViewModel() {
        // A MutableLiveData made with no argument holds null, so each check below passes and every
        // list starts empty.
        this.pickerPhoneNumbers = new androidx.lifecycle.MutableLiveData<>();
        this.extensions = new androidx.lifecycle.MutableLiveData<>();
        this.contacts = new androidx.lifecycle.MutableLiveData<>();
        this.extensionPhoneNumbers = new androidx.lifecycle.MutableLiveData<>();
        this.baseContacts = new androidx.lifecycle.MutableLiveData<>();

        // A field is seeded with CollectionsKt.emptyList() only if getValue() is null right after construction.
        if (this.pickerPhoneNumbers.getValue() == null) this.pickerPhoneNumbers.setValue(CollectionsKt.emptyList());
        if (this.extensions.getValue() == null) this.extensions.setValue(CollectionsKt.emptyList());
        if (this.contacts.getValue() == null) this.contacts.setValue(CollectionsKt.emptyList());
        if (this.extensionPhoneNumbers.getValue() == null) this.extensionPhoneNumbers.setValue(CollectionsKt.emptyList());
        if (this.baseContacts.getValue() == null) this.baseContacts.setValue(CollectionsKt.emptyList());

    }

    public final void addContact(Contact contactInfo) {
        // checkNotNullParameter throws at once for a null argument, so null never enters a list
        // through these methods.
        Intrinsics.checkNotNullParameter(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.getValue();
        List updated;
        if (currentContact != null) {
            // The copy is needed because the emptyList() used to seed and clear is read-only and
            // would throw on add. It also leaves the old value untouched: with [a], addContact(b)
            // publishes a new [a, b] while earlier holders keep [a].
            updated = CollectionsKt.toMutableList(currentContact);
        } else {
            updated = null;
        }

        if (updated != null) {
            // There is no duplicate check: adding an equal contact twice stores it twice.
            // containsContact can be asked first.
            updated.add(contactInfo);
        }

        // setValue must run on the main thread and notifies observers at once. postValue then
        // queues the same list for another main-thread dispatch, so an active observer may be
        // called twice with it.
        this.contacts.setValue(updated);
        this.contacts.postValue(updated);
    }

    public final void addExtension(Extension extension) {
        Intrinsics.checkNotNullParameter(extension, "extension");
        List currentExtensions = (List) this.extensions.getValue();
        List updated;
        if (currentExtensions != null) {
            updated = CollectionsKt.toMutableList(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(extension);
        }

        // Because setValue runs first, hasExtensions and containsExtension see the new list right
        // after this call returns.
        this.extensions.setValue(updated);
        this.extensions.postValue(updated);
    }

    public final void addBaseContact(BaseContact baseContact) {
        Intrinsics.checkNotNullParameter(baseContact, "baseContact");
        List currentExtensions = (List) this.baseContacts.getValue();
        List updated;
        if (currentExtensions != null) {
            updated = CollectionsKt.toMutableList(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            // baseContacts can hold any BaseContact implementation, so contains and remove depend
            // on each type's own equals.
            updated.add(baseContact);
        }

        this.baseContacts.setValue(updated);
        this.baseContacts.postValue(updated);
    }

    public final void addPickerPhoneNumber(PhoneNumber pickerPhoneNumber) {
        Intrinsics.checkNotNullParameter(pickerPhoneNumber, "pickerPhoneNumber");
        List currentPickerPhoneNumbers = (List) this.pickerPhoneNumbers.getValue();
        List updated;
        if (currentPickerPhoneNumbers != null) {
            updated = CollectionsKt.toMutableList(currentPickerPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(pickerPhoneNumber);
        }

        this.pickerPhoneNumbers.setValue(updated);
        this.pickerPhoneNumbers.postValue(updated);
    }

    public final void addExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumber) {
        Intrinsics.checkNotNullParameter(extensionPhoneNumber, "extensionPhoneNumber");
        List currentExtensionPhoneNumbers = (List) this.extensionPhoneNumbers.getValue();
        List updated;
        if (currentExtensionPhoneNumbers != null) {
            updated = CollectionsKt.toMutableList(currentExtensionPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(extensionPhoneNumber);
        }

        this.extensionPhoneNumbers.setValue(updated);
        this.extensionPhoneNumbers.postValue(updated);
    }

    /**
     * Returns null, not false, when getValue() is null, so callers have three results to handle.
     */
    public final Boolean hasExtensions() {
        Collection currentExtensions = (Collection) this.extensions.getValue();
        return currentExtensions != null ? !currentExtensions.isEmpty() : null;
    }

    /**
     * Returns null when getValue() is null, like hasExtensions. Otherwise it uses List.contains,
     * which matches by equals.
     */
    public final Boolean containsContact(Contact contactInfo) {
        Intrinsics.checkNotNullParameter(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.getValue();
        boolean contained;
        if (currentContact != null) {
            contained = currentContact.contains(contactInfo);
        } else {
            contained = false;
        }

        // For a null list the false stored in contained is not returned; the ternary yields null
        // instead.
        return currentContact != null ? contained : null;
    }

    /**
     * Returns null when getValue() is null, otherwise the result of an equals-based contains.
     */
    public final Boolean containsExtension(Extension extension) {
        Intrinsics.checkNotNullParameter(extension, "extension");
        List currentExtensions = (List) this.extensions.getValue();
        boolean contained;
        if (currentExtensions != null) {
            contained = currentExtensions.contains(extension);
        } else {
            contained = false;
        }

        return currentExtensions != null ? contained : null;
    }

    /**
     * Returns null when getValue() is null, otherwise the result of an equals-based contains.
     */
    public final Boolean containsExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumbers) {
        Intrinsics.checkNotNullParameter(extensionPhoneNumbers, "extensionPhoneNumbers");
        List currentExtensions = (List) this.extensionPhoneNumbers.getValue();
        boolean contained;
        if (currentExtensions != null) {
            contained = currentExtensions.contains(extensionPhoneNumbers);
        } else {
            contained = false;
        }

        return currentExtensions != null ? contained : null;
    }

    /**
     * Both setValue and postValue are called, as in the add methods.
     */
    public final void clearAll() {
        // After this, getValue() is never null, so the add and remove methods edit lists again
        // even if a caller had set null through a getter. Observers may see two empty updates per
        // field.
        this.pickerPhoneNumbers.setValue(CollectionsKt.emptyList());
        this.pickerPhoneNumbers.postValue(CollectionsKt.emptyList());
        this.extensions.setValue(CollectionsKt.emptyList());
        this.extensions.postValue(CollectionsKt.emptyList());
        this.contacts.setValue(CollectionsKt.emptyList());
        this.contacts.postValue(CollectionsKt.emptyList());
        this.extensionPhoneNumbers.setValue(CollectionsKt.emptyList());
        this.extensionPhoneNumbers.postValue(CollectionsKt.emptyList());
        this.baseContacts.setValue(CollectionsKt.emptyList());
        this.baseContacts.postValue(CollectionsKt.emptyList());
    }

    /**
     * Returns the live object itself. A setValue(null) through it makes later add and remove calls
     * publish null, following the class rule.
     */
    public final androidx.lifecycle.MutableLiveData<List<Contact>> getContacts() {
        return this.contacts;
    }

    public final androidx.lifecycle.MutableLiveData<List<Extension>> getExtensions() {
        return this.extensions;
    }

    public final androidx.lifecycle.MutableLiveData<List<BaseContact>> getBaseContacts() {
        return this.baseContacts;
    }

    public final androidx.lifecycle.MutableLiveData<List<PhoneNumber>> getPickerPhoneNumbers() {
        return this.pickerPhoneNumbers;
    }

    public final androidx.lifecycle.MutableLiveData<List<ExtensionPhoneNumber>> getExtensionPhoneNumbers() {
        return this.extensionPhoneNumbers;
    }

    /**
     * List.remove drops only the first equal element, so a duplicate left by addContact stays.
     * Both setValue and postValue are called, as in the add methods.
     */
    public final void removeContact(Contact contactInfo) {
        Intrinsics.checkNotNullParameter(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.getValue();
        List updated;
        if (currentContact != null) {
            updated = CollectionsKt.toMutableList(currentContact);
        } else {
            updated = null;
        }

        if (updated != null) {
            // remove compares by equals. If nothing matches, an unchanged copy is still published
            // and observers still fire.
            updated.remove(contactInfo);
        }

        this.contacts.setValue(updated);
        this.contacts.postValue(updated);
    }

    /**
     * Removes only the first equal extension and calls setValue and then postValue.
     */
    public final void removeExtension(Extension extension) {
        Intrinsics.checkNotNullParameter(extension, "extension");
        List currentExtensions = (List) this.extensions.getValue();
        List updated;
        if (currentExtensions != null) {
            updated = CollectionsKt.toMutableList(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            // Example: with [e1, e2, e1], removeExtension(e1) leaves [e2, e1].
            updated.remove(extension);
        }

        this.extensions.setValue(updated);
        this.extensions.postValue(updated);
    }

    /**
     * Calls setValue before postValue, in the same order as the add methods.
     */
    public final void removeBaseContact(BaseContact baseContact) {
        Intrinsics.checkNotNullParameter(baseContact, "baseContact");
        List currentExtensions = (List) this.baseContacts.getValue();
        List updated;
        if (currentExtensions != null) {
            updated = CollectionsKt.toMutableList(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            // If no equal element exists, the list is republished unchanged and observers are
            // still notified twice.
            updated.remove(baseContact);
        }

        this.baseContacts.setValue(updated);
        this.baseContacts.postValue(updated);
    }

    /**
     * Removes only the first equal item and calls setValue and then postValue.
     */
    public final void removePickerPhoneNumber(PhoneNumber pickerPhoneNumber) {
        Intrinsics.checkNotNullParameter(pickerPhoneNumber, "pickerPhoneNumber");
        List currentPickerPhoneNumbers = (List) this.pickerPhoneNumbers.getValue();
        List updated;
        if (currentPickerPhoneNumbers != null) {
            updated = CollectionsKt.toMutableList(currentPickerPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(pickerPhoneNumber);
        }

        this.pickerPhoneNumbers.setValue(updated);
        this.pickerPhoneNumbers.postValue(updated);
    }

    /**
     * Removes only the first equal item and calls setValue and then postValue.
     */
    public final void removeExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumber) {
        Intrinsics.checkNotNullParameter(extensionPhoneNumber, "extensionPhoneNumber");
        List currentExtensionPhoneNumbers = (List) this.extensionPhoneNumbers.getValue();
        List updated;
        if (currentExtensionPhoneNumbers != null) {
            updated = CollectionsKt.toMutableList(currentExtensionPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(extensionPhoneNumber);
        }
        this.extensionPhoneNumbers.setValue(updated);
        this.extensionPhoneNumbers.postValue(updated);
    }
}
