/*
 * Holds a course's id, name and sort order, all fixed at construction.
 */
package com.quanetix.android.flashcards.Models;

/**
 * GraspCourse Class
 * ---
 * A model class used to represent Grasp Courses
 *
 */
public class GraspCourse
{
    private int id;
    private String courseName;
    private int sortOrder;

    public GraspCourse(int id, String courseName, int sortOrder) {
        this.id = id;
        this.courseName = courseName;
        this.sortOrder = sortOrder;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        // Returns the name, so a course displays by name wherever toString is used.
        return courseName;
    }
}
