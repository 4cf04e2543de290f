/*
 * Fetches a user's ordered presentation ids from the user service as a Single, which the caller
 * must subscribe to and schedule.
 */
package repository;

import com.cymevo.models.OrderedPresentationIds;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.retrofit.apiServices.UserService;

import io.reactivex.Single;

public class OrderRepository {
    private final UserService userService;

    public OrderRepository(UserService userService) {
        this.userService = userService;
    }

    public Single<ObjectDataWrapper<OrderedPresentationIds>> getAllOrders(Integer userId) {
        return userService.getOrders(userId);
    }
}
