package app.ixsatix;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Resultado de una importación: errores, fechas importadas y si no había nada que importar.
 */
@Getter
@Setter
public class ImportResult {

	/**
	 * Final, so Lombok generates no setter for it; errors only grow through addError.
	 */
	private final List<String> errors = new ArrayList<>();

	private List<LocalDate> dates = new ArrayList<>();

	private LocalDate lastDate;

	private boolean empty;

	public void addError(final String error) {
		errors.add(error);
	}

	public void markEmpty() {
		empty = true;
	}
}
