package hci.ri.auth.service;

import hci.ri.auth.permission.AuthModelPermission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Permission lookups by governed class, governed ids, governor class, governor id and application name.
 */
public interface AuthModelPermissionService {

    public boolean hasPermission(AuthModelPermission perm);

    public boolean hasPermission(String governedClass, String permissionType, Number governedId, String governorClass, Number governorId, String applicationName);

    /**
     * Cerca il livello di permesso corrispondente al permesso V e un dato className.
     * Se viene trovato uno dei permessi M, A, R allora viene restituito quest'ultimo.
     * Sennò viene restituito il permesso V.
     * 
     * @param governedClass
     * @param governedId
     * @param governorClass
     * @param governorId
     * @return 
     */
    public String getViewPermissionType(String governedClass, Number governedId, String governorClass, Number governorId);

    /**
     * Keyed by object id; each value maps area id to permission type.
     */
    public HashMap<Long, Map<String,String>> getPermissions(AuthModelPermission perm);  

    /**
     * Restituisce in una  ma aggregando in un unico elemento quelli con id simili
     * Utilizzare prima del getPermissions() per far si che  contenga elementi con le liste
     * di tutti i  degli id daraggrupparee 
     * @param governedClass
     * @param governedIds
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return HashMap<Long, Map<String,String>> che contiene all’interno associato a ciascun  degli id da raggruppare un HashMap<idArea, permissionType>
     */
    public HashMap<Long, Map<String,String>> getPermissions(String governedClass,Set<?> governedIds, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce il gruppo di permessi associati al dato modulo, classe e id genitore.
     * La chiave dell'HashMap è l'id dell'oggetto, il valore sono i permessi per l'area associati all'oggetto.
     * Il tipo permessi viene scelto fra quelli associati all'id e alla classe specificati e dipende dalla gerarchia.
     * 
     * @param governedClass
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return HashMap<Long, Map<String,String>> che contiene all’interno associato a ciascun  degli id da raggruppare un HashMap<idArea, permissionType
     */
    public HashMap<Long, Map<String,String>> getPermissions(String governedClass, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce una lista con i permessi al modulo dato sulla classe data con il dato idcliente.
     * 
     * 
     * @param governedClass
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return
     */
    public Map<String,String> getPermissionsClass(String governedClass, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce il gruppo di permessi associati al dato modulo, classe, id genitore e id dell'area.
     * La chiave dell'HashMap è l'id dell'oggetto, il valore sono i permessi per l'area associati all'oggetto.
     * 
     * @param governedClass
     * @param governedId
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return
     */
    public Map<String,String> getPermissions(String governedClass, Number governedId, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce una lista di permessi su una classe per l'utente specificato.
     * L'utente può essere di tipo Person o Contact.
     * I permessi sulle aree specificate sono quelli più elevati che l'utente abbia
     * all'interno del gruppo di cui fa parte.
     * 
     * @param governedObject
     * @param governorObject
     * @param applicationName
     * @return
     */
    public Map<String,String> getPermissions(Object governedObject, Object governorObject, String applicationName);

    /**
     * Returns the ids of objects of className for which the permission type is held.
     */
    public Set<Long> getPermittedIds(String governedClass, String permissionType, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce gli oggetti della classe data di cui l'utente autenticato
     * è in possesso del permesso riferito al tipo di modulo, l'id del genitore,
     * nell'id del cliente e nelle aree specificate.
     *
     * @param clazz
     * @param permissionType
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return
     */
    public <T> Set<T> getPermittedObjects(Class<T> clazz, String permissionType, String governorClass, Number governorId, String applicationName);

    /**
     * Restituisce una Map in cui ogni elemento rappresenta l'insieme dei permessi per l'area idArea con i relativi livelli di permessoche gli utenti possiedono.
     * La chiave della mappa esterna è l'id dell'area.
     * Il value è un HashMap che contiene all'interno le coppie con chiavi id dell'area e valore livello di permesso associato.
     * 
     * @param governedClass
     * @param governorClass
     * @param governorId
     * @param applicationName
     * @return
     */
    public Map<String,Map<Long,Set<String>>> getPermissionsMapByClass(String governedClass, String governorClass, Number governorId,String applicationName);	
}
