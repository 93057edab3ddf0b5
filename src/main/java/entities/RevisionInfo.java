package entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionListener;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import session.AppSession;

/**
 * Revisión de auditoría, con el usuario de la sesión que la hizo.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "revision_info")
@RevisionEntity(RevisionInfo.Usuario.class)
public class RevisionInfo {

	@Id
	@GeneratedValue
	@RevisionNumber
	private Long id;

	/**
	 * Epoch milliseconds, filled by Envers when the revision is created.
	 */
	@RevisionTimestamp
	private long timestamp;

	private String userName;

	/**
	 * Anota en cada revisión el usuario de la sesión.
	 */
	public static class Usuario implements RevisionListener {

		@Override
		public void newRevision(final Object revision) {
			// Envers calls this once per revision; the cast holds because @RevisionEntity names
			// this class. With no session user, userName stays null.
			final entities.Usuario usuario = AppSession.getInstance().getUsuario();
			((RevisionInfo) revision).setUserName(usuario == null ? null : usuario.getUsuario());
		}
	}
}
