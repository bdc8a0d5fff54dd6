package hci.ri.auth.service;

import hci.ri.auth.permission.AuthModelPermission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Permission lookups by module name, class name, parent id, object id and area id.
 */
public interface AuthModelPermissionService {

    public boolean hasPermission(AuthModelPermission perm);

    public boolean hasPermission(String name, String className, Number idParent, String permissionType, Number id, String idArea);

    /**
     * Cerca il livello di permesso corrispondente al permesso V e un dato className.
     * Se viene trovato uno dei permessi M, A, R allora viene restituito quest'ultimo.
     * Sennò viene restituito il permesso V.
     * 
     * @param name
     * @param idParent
     * @param className
     * @param idObject
     * @return 
     */
    public String getViewPermissionType(String name, Number idParent, String className, Number idObject);

    /**
     * Keyed by object id; each value maps area id to permission type.
     */
    public HashMap<Long, Map<String,String>> getPermissions(AuthModelPermission perm);  

    /**
     * Restituisce in una  ma aggregando in un unico elemento quelli con id simili
     * Utilizzare prima del getPermissions() per far si che  contenga elementi con le liste
     * di tutti i  degli id daraggrupparee 
     * @param name
     * @param ids
     * @param className
     * @param idParent
     * @param idArea
     * @return HashMap<Long, Map<String,String>> che contiene all’interno associato a ciascun  degli id da raggruppare un HashMap<idArea, permissionType>
     */
    public HashMap<Long, Map<String,String>> getPermissions(String name,Set<?> ids, String className, Number idParent, String idArea);

    /**
     * Restituisce il gruppo di permessi associati al dato modulo, classe e id genitore.
     * La chiave dell'HashMap è l'id dell'oggetto, il valore sono i permessi per l'area associati all'oggetto.
     * Il tipo permessi viene scelto fra quelli associati all'id e alla classe specificati e dipende dalla gerarchia.
     * 
     * @param name
     * @param className
     * @param idParent
     * @param idArea
     * @return HashMap<Long, Map<String,String>> che contiene all’interno associato a ciascun  degli id da raggruppare un HashMap<idArea, permissionType
     */
    public HashMap<Long, Map<String,String>> getPermissions(String name, String className, Number idParent, String idArea);

    /**
     * Restituisce una lista con i permessi al modulo dato sulla classe data con il dato idcliente.
     * 
     * 
     * @param name
     * @param className
     * @param idParent
     * @param idArea
     * @return
     */
    public Map<String,String> getPermissionsClass(String name, String className, Number idParent, String idArea);

    /**
     * Restituisce il gruppo di permessi associati al dato modulo, classe, id genitore e id dell'area.
     * La chiave dell'HashMap è l'id dell'oggetto, il valore sono i permessi per l'area associati all'oggetto.
     * 
     * @param name
     * @param idParent
     * @param className
     * @param id
     * @param idArea
     * @return
     */
    public Map<String,String> getPermissions(String name, Number idParent, String className, Number id, String idArea);

    /**
     * Restituisce una lista di permessi su una classe per l'utente specificato.
     * L'utente può essere di tipo Person o Contact.
     * I permessi sulle aree specificate sono quelli più elevati che l'utente abbia
     * all'interno del gruppo di cui fa parte.
     * 
     * @param user
     * @param object
     * @param className
     * @return
     */
    public Map<String,String> getPermissions(Object user, Object object, String className);

    /**
     * Returns the ids of objects of className for which the permission type is held.
     */
    public Set<Long> getPermittedIds(String name, String className, String permissionType, Number idparent, String idArea);

    /**
     * Restituisce gli oggetti della classe data di cui l'utente autenticato
     * è in possesso del permesso riferito al tipo di modulo, l'id del genitore,
     * nell'id del cliente e nelle aree specificate.
     *
     * @param clazz
     * @param name
     * @param className
     * @param idparent
     * @param idArea
     * @return
     */
    public <T> Set<T> getPermittedObjects(Class<T> clazz, String name, String className, Number idparent, String idArea);

    /**
     * Restituisce una Map in cui ogni elemento rappresenta l'insieme dei permessi per l'area idArea con i relativi livelli di permessoche gli utenti possiedono.
     * La chiave della mappa esterna è l'id dell'area.
     * Il value è un HashMap che contiene all'interno le coppie con chiavi id dell'area e valore livello di permesso associato.
     * 
     * @param permission
     * @param className
     * @param idParent
     * @param idModuleArea
     * @return
     */
    public Map<String,Map<Long,Set<String>>> getPermissionsMapByClass(String permission, String className, Number idParent,String idModuleArea);	
}
