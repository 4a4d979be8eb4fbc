package com.lorvato.models;

/**
 * The signed-in user as the API returns it on log in and registration, with the access token.
 */
public class User {
    private int id;
    private String email;
    private String firstName;
    private String lastName;
    private String token;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getToken() {
        return token;
    }
}
