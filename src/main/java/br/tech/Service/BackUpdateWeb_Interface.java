/*
 * Lets a bound client ask BackUpdateWeb to fetch timetables again.
 */
package br.tech.Service;

public interface BackUpdateWeb_Interface {
public boolean updateFavoritos();
}
