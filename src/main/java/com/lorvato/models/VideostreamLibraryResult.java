/*
 * Holds one page of a video library listing: the page number, the total page count, the Sermon
 * items as a Realm list and the identifiers of revoked products. The fields start as zero or null
 * and change only through the setters. The list getters hand back the stored lists themselves, not
 * copies.
 */
package com.lorvato.models;

import io.realm.RealmList;

import java.util.ArrayList;

public class VideostreamLibraryResult {

    private int currentPage;
    private RealmList<Sermon> libraryItems;
    private ArrayList<String> revokedProductIdentifiers;
    private int totalPages;

    public VideostreamLibraryResult() {
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public RealmList<Sermon> getLibraryItems() {
        return libraryItems;
    }

    public ArrayList<String> getRevokedProductIdentifiers() {
        return revokedProductIdentifiers;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setLibraryItems(RealmList<Sermon> libraryItems) {
        this.libraryItems = libraryItems;
    }

    public void setRevokedProductIdentifiers(ArrayList<String> revokedProductIdentifiers) {
        this.revokedProductIdentifiers = revokedProductIdentifiers;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

}
