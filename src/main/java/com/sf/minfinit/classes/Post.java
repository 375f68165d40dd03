/*
 * A Firebase Realtime Database record whose public fields the SDK maps by name when reading and
 * writing, with toMap() for writing chosen fields as a map.
 */
package com.sf.minfinit.classes;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys in the database with no matching field are skipped when reading instead of being reported.
 */
@IgnoreExtraProperties
public class Post {

    public String fecha;
    public  String clienteTipo;
    public String comentarios; //Comentarios
    public String author;
    public String body;

    public int starCount = 0;
    public Map<String, Boolean> stars = new HashMap<>();

    public Post() {
        // Default constructor required for calls to DataSnapshot.getValue(Post.class)
    }

    /**
     * The uid argument is stored as author.
     */
    public Post(String uid, String fecha, String body, String clienteTipo, String comentarios) {
        this.fecha = fecha;
        this.author = uid;
        this.body = body;
        this.clienteTipo=clienteTipo;
        this.comentarios = comentarios;

    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("fecha", fecha);
        result.put("author", author);
        result.put("body", body);
        result.put("clienteTipo", clienteTipo);
        result.put("comentarios", comentarios);

        return result;
    }

}
