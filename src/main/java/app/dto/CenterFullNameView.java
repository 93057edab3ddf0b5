/*
 * Getters for a center's id, code and name alongside one subject's code and name.
 */
package app.dto;

public interface CenterFullNameView {

    Long getId();

    String getCode();

    String getName();

    String getSubjectCode();

    String getSubjectName();

}
