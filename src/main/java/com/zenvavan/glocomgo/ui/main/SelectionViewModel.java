package com.zenvavan.glocomgo.ui.main;

import androidx.lifecycle.ViewModel;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;

import i.e0.d.k_2;
import i.z.l_2;

import java.util.Collection;
import java.util.List;

/**
 * Holds five separate lists, one per item kind. Each add or remove builds `updated` from the
 * current list with l_2.M, changes it and passes it on. If e() gives null, `updated` stays null
 * and null is passed on, never an empty list.
 */
public final class SelectionViewModel extends ViewModel {
    private final androidx.lifecycle.y<List<PickerPhoneNumber>> pickerPhoneNumbers;
    private final androidx.lifecycle.y<List<Extension>> extensions;
    private final androidx.lifecycle.y<List<Contact>> contacts;
    private final androidx.lifecycle.y<List<ExtensionPhoneNumber>> extensionPhoneNumbers;
    private final androidx.lifecycle.y<List<BaseContact>> baseContacts;

    public SelectionViewModel() {
        this.pickerPhoneNumbers = new androidx.lifecycle.y<>();
        this.extensions = new androidx.lifecycle.y<>();
        this.contacts = new androidx.lifecycle.y<>();
        this.extensionPhoneNumbers = new androidx.lifecycle.y<>();
        this.baseContacts = new androidx.lifecycle.y<>();

        // A field is seeded with l_2.h() only if e() is null right after construction.
        if (this.pickerPhoneNumbers.e() == null) this.pickerPhoneNumbers.o(l_2.h());
        if (this.extensions.e() == null) this.extensions.o(l_2.h());
        if (this.contacts.e() == null) this.contacts.o(l_2.h());
        if (this.extensionPhoneNumbers.e() == null) this.extensionPhoneNumbers.o(l_2.h());
        if (this.baseContacts.e() == null) this.baseContacts.o(l_2.h());

    }

    /**
     * Appends even when an equal contact is already present, so duplicates can build up;
     * containsContact lets callers check first.
     */
    public final void addContact(Contact contactInfo) {
        k_2.f(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.e();
        List updated;
        if (currentContact != null) {
            updated = l_2.M(currentContact);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(contactInfo);
        }

        this.contacts.o(updated);
        this.contacts.l(updated);
    }

    /**
     * Same as addContact: no duplicate check, and null stays null.
     */
    public final void addExtension(Extension extension) {
        k_2.f(extension, "extension");
        List currentExtensions = (List) this.extensions.e();
        List updated;
        if (currentExtensions != null) {
            updated = l_2.M(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(extension);
        }

        this.extensions.o(updated);
        this.extensions.l(updated);
    }

    /**
     * Same as addContact: no duplicate check, and null stays null.
     */
    public final void addBaseContact(BaseContact baseContact) {
        k_2.f(baseContact, "baseContact");
        List currentExtensions = (List) this.baseContacts.e();
        List updated;
        if (currentExtensions != null) {
            updated = l_2.M(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(baseContact);
        }

        this.baseContacts.o(updated);
        this.baseContacts.l(updated);
    }

    /**
     * Same as addContact: no duplicate check, and null stays null.
     */
    public final void addPickerPhoneNumber(PickerPhoneNumber pickerPhoneNumber) {
        k_2.f(pickerPhoneNumber, "pickerPhoneNumber");
        List currentPickerPhoneNumbers = (List) this.pickerPhoneNumbers.e();
        List updated;
        if (currentPickerPhoneNumbers != null) {
            updated = l_2.M(currentPickerPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(pickerPhoneNumber);
        }

        this.pickerPhoneNumbers.o(updated);
        this.pickerPhoneNumbers.l(updated);
    }

    /**
     * Same as addContact: no duplicate check, and null stays null.
     */
    public final void addExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumber) {
        k_2.f(extensionPhoneNumber, "extensionPhoneNumber");
        List currentExtensionPhoneNumbers = (List) this.extensionPhoneNumbers.e();
        List updated;
        if (currentExtensionPhoneNumbers != null) {
            updated = l_2.M(currentExtensionPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.add(extensionPhoneNumber);
        }

        this.extensionPhoneNumbers.o(updated);
        this.extensionPhoneNumbers.l(updated);
    }

    /**
     * Returns null, not false, when e() is null, so callers have three results to handle.
     */
    public final Boolean hasExtensions() {
        Collection currentExtensions = (Collection) this.extensions.e();
        return currentExtensions != null ? !currentExtensions.isEmpty() : null;
    }

    /**
     * Returns null when e() is null, like hasExtensions. Otherwise it uses List.contains, which
     * matches by equals.
     */
    public final Boolean containsContact(Contact contactInfo) {
        k_2.f(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.e();
        boolean contained;
        if (currentContact != null) {
            contained = currentContact.contains(contactInfo);
        } else {
            contained = false;
        }

        return currentContact != null ? contained : null;
    }

    /**
     * Returns null when e() is null, otherwise the result of an equals-based contains.
     */
    public final Boolean containsExtension(Extension extension) {
        k_2.f(extension, "extension");
        List currentExtensions = (List) this.extensions.e();
        boolean contained;
        if (currentExtensions != null) {
            contained = currentExtensions.contains(extension);
        } else {
            contained = false;
        }

        return currentExtensions != null ? contained : null;
    }

    /**
     * Returns null when e() is null, otherwise the result of an equals-based contains.
     */
    public final Boolean containsExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumbers) {
        k_2.f(extensionPhoneNumbers, "extensionPhoneNumbers");
        List currentExtensions = (List) this.extensionPhoneNumbers.e();
        boolean contained;
        if (currentExtensions != null) {
            contained = currentExtensions.contains(extensionPhoneNumbers);
        } else {
            contained = false;
        }

        return currentExtensions != null ? contained : null;
    }

    /**
     * Only l is called here, while the add methods call o and then l.
     */
    public final void clearAll() {
        this.pickerPhoneNumbers.l(l_2.h());
        this.extensions.l(l_2.h());
        this.contacts.l(l_2.h());
        this.extensionPhoneNumbers.l(l_2.h());
        this.baseContacts.l(l_2.h());
    }

    /**
     * Returns the field itself, so callers share this object with the model.
     */
    public final androidx.lifecycle.y<List<Contact>> getContacts() {
        return this.contacts;
    }

    public final androidx.lifecycle.y<List<Extension>> getExtensions() {
        return this.extensions;
    }

    public final androidx.lifecycle.y<List<BaseContact>> getBaseContacts() {
        return this.baseContacts;
    }

    public final androidx.lifecycle.y<List<PickerPhoneNumber>> getPickerPhoneNumbers() {
        return this.pickerPhoneNumbers;
    }

    public final androidx.lifecycle.y<List<ExtensionPhoneNumber>> getExtensionPhoneNumbers() {
        return this.extensionPhoneNumbers;
    }

    /**
     * List.remove drops only the first equal element, so a duplicate left by addContact stays.
     * Only l is called, as in clearAll.
     */
    public final void removeContact(Contact contactInfo) {
        k_2.f(contactInfo, "contactInfo");
        List currentContact = (List) this.contacts.e();
        List updated;
        if (currentContact != null) {
            updated = l_2.M(currentContact);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(contactInfo);
        }

        this.contacts.l(updated);
    }

    /**
     * Removes only the first equal extension and calls only l.
     */
    public final void removeExtension(Extension extension) {
        k_2.f(extension, "extension");
        List currentExtensions = (List) this.extensions.e();
        List updated;
        if (currentExtensions != null) {
            updated = l_2.M(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(extension);
        }

        this.extensions.l(updated);
    }

    /**
     * The only remove method that calls o before l, in the same order as the add methods.
     */
    public final void removeBaseContact(BaseContact baseContact) {
        k_2.f(baseContact, "baseContact");
        List currentExtensions = (List) this.baseContacts.e();
        List updated;
        if (currentExtensions != null) {
            updated = l_2.M(currentExtensions);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(baseContact);
        }

        this.baseContacts.o(updated);
        this.baseContacts.l(updated);
    }

    /**
     * Removes only the first equal item and calls only l.
     */
    public final void removePickerPhoneNumber(PickerPhoneNumber pickerPhoneNumber) {
        k_2.f(pickerPhoneNumber, "pickerPhoneNumber");
        List currentPickerPhoneNumbers = (List) this.pickerPhoneNumbers.e();
        List updated;
        if (currentPickerPhoneNumbers != null) {
            updated = l_2.M(currentPickerPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(pickerPhoneNumber);
        }

        this.pickerPhoneNumbers.l(updated);
    }

    /**
     * Removes only the first equal item and calls only l.
     */
    public final void removeExtensionPhoneNumber(ExtensionPhoneNumber extensionPhoneNumber) {
        k_2.f(extensionPhoneNumber, "extensionPhoneNumber");
        List currentExtensionPhoneNumbers = (List) this.extensionPhoneNumbers.e();
        List updated;
        if (currentExtensionPhoneNumbers != null) {
            updated = l_2.M(currentExtensionPhoneNumbers);
        } else {
            updated = null;
        }

        if (updated != null) {
            updated.remove(extensionPhoneNumber);
        }
        this.extensionPhoneNumbers.l(updated);
    }
}
