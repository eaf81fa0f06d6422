/*
 * A list of Contact objects with helpers that read every element in list order. One helper returns
 * the numbers as an array, and the others join the names or name-and-number forms. The separator
 * goes only between entries, so an empty list gives an empty array or an empty string.
 */
package com.GarviVex.FastestSms.sbTelephony;

import java.util.ArrayList;

/**
 * The recipients of a conversation.
 */
public class ContactList extends ArrayList<Contact> {

    private static final long serialVersionUID = 1L;

    public ContactList() {
        super();
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) {
            // The array keeps the list order, so index i holds the number of the i-th recipient.
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    public String formatNames(String separator) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                names.append(separator);
            }
            // getName falls back to the number, so a recipient with no contact is listed by its
            // number.
            names.append(get(i).getName());
        }
        return names.toString();
    }

    public String formatNamesAndNumbers(String separator) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                names.append(separator);
            }
            // Each entry is written as "Name <number>", or as the number alone when there is no
            // distinct name.
            names.append(get(i).getNameAndNumber());
        }
        return names.toString();
    }
}
