package app.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Id de una pregunta en la navegación por un tema.
 */
@Value
public class PreguntaIdDto implements Serializable {

	private static final long serialVersionUID = 1L;

	Long id;
}
